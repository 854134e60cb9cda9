// The app's backend: parse-server on the PostgreSQL cluster that start.sh runs, on this machine only.
const path = require('path');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const port = 1337;
const serverURL = `http://127.0.0.1:${port}/parse`;

ParseServer.startApp({
  appId: 'zoa',
  clientKey: 'zoa-client-key',
  masterKey: process.env.PARSE_MASTER_KEY || 'zoa-master-key',
  databaseURI: process.env.DATABASE_URI || 'postgres://postgres@127.0.0.1:5433/zoa',
  serverURL,
  publicServerURL: serverURL,
  mountPath: '/parse',
  host: '127.0.0.1',
  port,
  cloud: path.join(__dirname, 'cloud/main.js'),
  filesAdapter: new FSFilesAdapter(),
  push: { adapter: path.join(__dirname, '../stubs/push-adapter.js') },
  // the app creates its classes on first save and admins look up other users to push to
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
});
