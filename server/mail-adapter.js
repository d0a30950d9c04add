// Email adapter of the local backend: no SMTP here, so each mail (password reset, verification) is
// appended to the file given in its options (server/mail-<PORT>.log).
const fs = require('fs');
module.exports = function LocalMailAdapter(options) {
  const write = (kind, obj) => fs.appendFileSync(options.file, JSON.stringify({ kind, at: new Date().toISOString(), ...obj }) + '\n');
  return {
    sendMail: (opts) => { write('mail', { to: opts.to, subject: opts.subject, text: opts.text }); return Promise.resolve(); },
    sendPasswordResetEmail: ({ link, appName, user }) => { write('reset', { to: user.get('email'), link, appName }); return Promise.resolve(); },
    sendVerificationEmail: ({ link, appName, user }) => { write('verify', { to: user.get('email'), link, appName }); return Promise.resolve(); },
  };
};
