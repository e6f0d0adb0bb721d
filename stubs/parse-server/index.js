// The app's back end: the real Parse Server on a local PostgreSQL, listening on this machine only.
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const port = process.env.PORT || 1337;
const server = new ParseServer({
  databaseURI: process.env.DATABASE_URI || 'postgres://postgres@127.0.0.1:5439/chats',
  appId: 'lorretec',
  clientKey: 'lorretec-client',
  masterKey: process.env.MASTER_KEY || 'lorretec-master',
  serverURL: `http://127.0.0.1:${port}/parse`,
  filesAdapter: new FSFilesAdapter(),
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
});

(async () => {
  await server.start();
  const app = express();
  app.use('/parse', server.app);
  app.listen(port, '127.0.0.1', () => console.log(`Parse Server on http://127.0.0.1:${port}/parse`));
})();
