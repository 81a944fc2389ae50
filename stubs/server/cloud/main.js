// Cloud code of the local Parse server: the functions and triggers that the app calls or relies
// on, computed from the data. The SMS gateway and the payment provider are stand-ins: codes are
// written to the server's log, and every payment answers unpaid.
const crypto = require('crypto');

const now = () => Math.floor(Date.now() / 1000);
const master = { useMasterKey: true };

// The rule of the app's SubscriptionIsValid: status 1 and not expired.
async function hasValidSubscription(user) {
  const pointer = user.get('subscription');
  if (!pointer) return false;
  const subscription = await pointer.fetch(master);
  return subscription.get('status') === 1 && (subscription.get('expire') || 0) > now();
}

async function touch(user) {
  if (!user) return;
  user.set('lastSeen', now());
  await user.save(null, master);
}

// An object as the app's SDK reads a whole object, with [fields] added that are not saved; the SDK
// reads a Parse.Object that has unsaved changes as a bare pointer.
function asObject(object, fields) {
  return { ...object.toJSON(), __type: 'Object', className: object.className, ...fields };
}

// This year of the solar hijri calendar, which birth years are counted in (as the app's User.age).
const persianYear = () => Number(new Intl.DateTimeFormat('en-u-ca-persian-nu-latn', { year: 'numeric' })
  .formatToParts(new Date()).find((part) => part.type === 'year').value);

function requireUser(req) {
  if (!req.user) throw 'login required';
  return req.user;
}

async function chatBetween(a, b, create) {
  const ab = new Parse.Query('Chat').equalTo('from', a).equalTo('to', b);
  const ba = new Parse.Query('Chat').equalTo('from', b).equalTo('to', a);
  let chat = await Parse.Query.or(ab, ba).first(master);
  if (!chat && create) {
    chat = new Parse.Object('Chat');
    chat.set({ from: a, to: b, participants: [a, b], readOnly: false, unread: {}, timestamp: now() });
    const acl = new Parse.ACL();
    acl.setReadAccess(a.id, true);
    acl.setReadAccess(b.id, true);
    chat.setACL(acl);
    await chat.save(null, master);
  }
  return chat;
}

// ---- sign-in ----
Parse.Cloud.define('initAuth', async (req) => {
  const phoneNumber = `${req.params.phoneNumber || ''}`.trim();
  if (!phoneNumber) throw 'شماره موبایل خود را وارد کنید';
  const code = `${crypto.randomInt(10000, 100000)}`;
  const entry = new Parse.Object('AuthCode');
  entry.set({ phoneNumber, code });
  entry.setACL(new Parse.ACL());
  await entry.save(null, master);
  console.log(`[SMS stand-in] to ${phoneNumber}: code ${code}`);
  return 'sent';
});

Parse.Cloud.define('logIn', async (req) => {
  const phoneNumber = `${req.params.phoneNumber || ''}`.trim();
  const latest = await new Parse.Query('AuthCode').equalTo('phoneNumber', phoneNumber)
    .descending('createdAt').first(master);
  if (!phoneNumber || !latest || latest.get('code') !== `${req.params.code}`) throw 'invalid code';
  let user = await new Parse.Query(Parse.User).equalTo('username', phoneNumber).first(master);
  if (!user) {
    user = new Parse.User();
    user.set({ username: phoneNumber, password: crypto.randomBytes(16).toString('hex'), phoneNumber });
    await user.save(null, master);
  }
  const sessionToken = `r:${crypto.randomBytes(16).toString('hex')}`;
  const session = new Parse.Object('_Session');
  session.set({
    sessionToken, user, restricted: false,
    expiresAt: new Date(Date.now() + 365 * 86400 * 1000),
    createdWith: { action: 'login', authProvider: 'phone' },
  });
  await session.save(null, master);
  await touch(user);
  const json = asObject(user, { sessionToken });
  delete json.password;
  return json;
});

Parse.Cloud.beforeSave(Parse.User, (req) => {
  const user = req.object;
  user.set('isCompleted', !!(user.get('nickname') && user.get('gender')));
  if (user.dirty('photo') && user.get('photo')) user.set('thumb', user.get('photo'));
  if (!req.master) user.set('lastSeen', now());
});

// ---- chats and messages ----
Parse.Cloud.define('getChat', async (req) => {
  const user = requireUser(req);
  const to = await new Parse.Query(Parse.User).get(req.params.to, master);
  const chat = await chatBetween(user, to, true);
  const muted = await user.relation('muteList').query().equalTo('objectId', chat.id).first(master);
  await touch(user);
  return asObject(chat, { mute: !!muted });
});

Parse.Cloud.beforeSave('Message', async (req) => {
  if (req.master || req.original) return;
  const from = requireUser(req);
  const message = req.object;
  const to = await message.get('to').fetch(master);
  const blocked = await to.relation('blockList').query().equalTo('objectId', from.id).first(master);
  if (blocked) throw 'userblocked';
  const support = from.get('role') === 'support' || to.get('role') === 'support';
  if (!support && !(await hasValidSubscription(from))) throw 'requiresubscription';
  message.set({ from, chat: await chatBetween(from, to, true), timestamp: now(), status: 's' });
  const acl = new Parse.ACL();
  acl.setReadAccess(from.id, true);
  acl.setReadAccess(to.id, true);
  acl.setWriteAccess(from.id, true);
  message.setACL(acl);
});

Parse.Cloud.afterSave('Message', async (req) => {
  if (req.original) return;
  const message = req.object;
  const chat = await message.get('chat').fetch(master);
  const unread = { ...(chat.get('unread') || {}) };
  const to = message.get('to').id;
  unread[to] = (unread[to] || 0) + 1;
  chat.set({ lastMessage: message, timestamp: message.get('timestamp'), unread });
  await chat.save(null, master);
  await touch(req.user);
});

Parse.Cloud.define('updateReadMessage', async (req) => {
  requireUser(req);
  const message = await new Parse.Query('Message').get(req.params.id, master);
  message.set('status', 'r');
  await message.save(null, master);
  return true;
});

Parse.Cloud.define('updateReadChat', async (req) => {
  const user = requireUser(req);
  const chat = await new Parse.Query('Chat').get(req.params.id, master);
  chat.set('unread', { ...(chat.get('unread') || {}), [user.id]: 0 });
  await chat.save(null, master);
  // The chat's messages to the caller are read now, as updateReadMessage marks a live one.
  const unreadMessages = await new Parse.Query('Message').equalTo('chat', chat).equalTo('to', user)
    .notEqualTo('status', 'r').limit(1000).find(master);
  unreadMessages.forEach((message) => message.set('status', 'r'));
  await Parse.Object.saveAll(unreadMessages, master);
  return true;
});

Parse.Cloud.define('report', async (req) => {
  const user = requireUser(req);
  const report = new Parse.Object('Report');
  report.set({ reporter: user, to: Parse.User.createWithoutData(req.params.to) });
  if (req.params.chat) report.set('chat', Parse.Object.extend('Chat').createWithoutData(req.params.chat));
  report.setACL(new Parse.ACL());
  await report.save(null, master);
  return true;
});

// ---- subscriptions (billing stand-in: always unpaid) ----
Parse.Cloud.define('addSubscription', async (req) => {
  requireUser(req);
  const plan = await new Parse.Query('Plan').equalTo('pid', req.params.pid).first(master);
  if (!plan) throw 'plan not found';
  return `${Parse.serverURL.replace(/\/api\/?$/, '')}/pay?pid=${encodeURIComponent(plan.get('pid'))}`;
});

// ---- people near you ----
Parse.Cloud.define('nearMe', async (req) => {
  const user = requireUser(req);
  const p = req.params;
  const skip = Number(p.skip) || 0;
  if (skip > 0 && !(await hasValidSubscription(user))) throw 'reqsub';
  const query = new Parse.Query(Parse.User).notEqualTo('objectId', user.id).limit(1000);
  let origin = null;
  if (p.sortBy === 'distance') {
    if (!p.location) throw 'locationrequired';
    origin = new Parse.GeoPoint(p.location.latitude, p.location.longitude);
    query.withinKilometers('location', origin, Number(p.distance) || 500, true);
  } else {
    query.descending('lastSeen');
  }
  const minAge = Number(p.minAge) || 0;
  const maxAge = Number(p.maxAge) || 1000;
  const thisYear = persianYear();
  const users = (await query.find(master)).filter((u) => {
    const year = Number((u.get('birthDay') || {}).year);
    const age = thisYear - year;
    return year && age >= minAge && age <= maxAge
      && (!p.gender || p.gender === 'a' || u.get('gender') === p.gender)
      && (!p.online || now() - (u.get('lastSeen') || 0) < 600);
  }).slice(skip, skip + 10);
  await touch(user);
  return users.map((u) => asObject(u, origin && {
    distance: Math.round(origin.kilometersTo(u.get('location')) * 10) / 10,
    displayDistance: true,
  }));
});
