// Local Parse server for the app: the real parse-server on PostgreSQL, with the app's cloud code
// (cloud/main.js), live queries for Message on the same port, files kept on disk, and the billing
// stand-in's page. Started by start.sh; listens on 127.0.0.1 only, over https (and wss) with the
// certificate that start.sh makes.
const fs = require('fs');
const https = require('https');
const express = require('express');
const { ParseServer, FileSystemAdapter } = require('parse-server');

const port = Number(process.env.PORT || 1337);
const serverURL = `https://127.0.0.1:${port}/api`;

async function main() {
  const app = express();
  const server = new ParseServer({
    databaseURI: process.env.DATABASE_URI || 'postgres://postgres@127.0.0.1:5433/elravo',
    appId: 'YOUR_APP_ID',
    masterKey: process.env.MASTER_KEY || 'local-master-key',
    serverURL,
    publicServerURL: serverURL,
    cloud: `${__dirname}/cloud/main.js`,
    filesAdapter: new FileSystemAdapter(),
    fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
    allowClientClassCreation: true,
    enforcePrivateUsers: false,
    liveQuery: { classNames: ['Message'] },
    // Analytics events (the app records app-opens from pushes) go to the log.
    analyticsAdapter: {
      appOpened: async (params) => { console.log(`[analytics] AppOpened ${JSON.stringify(params)}`); return {}; },
      trackEvent: async (name, params) => { console.log(`[analytics] ${name} ${JSON.stringify(params)}`); return {}; },
    },
  });
  await server.start();
  app.use('/api', server.app);
  // Billing stand-in: every payment page says the payment was not made.
  app.get('/pay', (req, res) => {
    res.type('html').send('<html><body><p>پرداخت انجام نشد.</p><p>The payment was not made.</p></body></html>');
  });
  const tls = { key: fs.readFileSync(`${__dirname}/key.pem`), cert: fs.readFileSync(`${__dirname}/cert.pem`) };
  const httpsServer = https.createServer(tls, app)
    .listen(port, '127.0.0.1', () => console.log(`parse-server ready at ${serverURL}`));
  await ParseServer.createLiveQueryServer(httpsServer);
  await seed();
}

// Made when missing: the support user that the profile screen's support button looks up, and the
// plans that the subscription screen lists.
async function seed() {
  const master = { useMasterKey: true };
  const support = await new Parse.Query(Parse.User).equalTo('role', 'support').first(master);
  if (!support) {
    const user = new Parse.User();
    user.set({
      username: 'support', password: require('crypto').randomBytes(16).toString('hex'),
      nickname: 'پشتیبانی', gender: 'm', role: 'support', birthDay: { year: 1370, month: 1 },
    });
    await user.save(null, master);
  }
  const plans = [
    { title: 'اشتراک یک ماهه', price: 500000, pid: 'vip1', type: 'vip' },
    { title: 'اشتراک سه ماهه', price: 1200000, pid: 'vip3', type: 'vip' },
  ];
  for (const plan of plans) {
    if (!(await new Parse.Query('Plan').equalTo('pid', plan.pid).first(master))) {
      await new Parse.Object('Plan').save(plan, master);
    }
  }
}

main().catch((e) => {
  console.error(e);
  process.exit(1);
});
