// The node project that NodeService copies into NODE_DIR and runs: an HTTP server on 127.0.0.1
// serving the page at /desktop, which tells the app its port in data/serverInfo.json.
const fs = require('fs');
const http = require('http');
const path = require('path');

const infoFile = path.join(__dirname, 'data', 'serverInfo.json');

function writeServerInfo(port, message) {
  fs.mkdirSync(path.dirname(infoFile), { recursive: true });
  // written whole, then renamed, so that the app never reads half of it
  fs.writeFileSync(infoFile + '.tmp', JSON.stringify({ port: port, message: message }));
  fs.renameSync(infoFile + '.tmp', infoFile);
}

const page = `<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Screening</title></head>
<body>
<p id="network">Screening</p>
<script>
function NativeNetworkChange() {
  document.getElementById('network').textContent = 'Network changed';
}
</script>
</body>
</html>
`;

const server = http.createServer((req, res) => {
  if (req.url.split('?')[0] === '/desktop') {
    res.writeHead(200, { 'Content-Type': 'text/html; charset=utf-8' });
    res.end(page);
  } else {
    res.writeHead(404);
    res.end();
  }
});

server.on('error', (e) => {
  writeServerInfo(-1, e.message);
  process.exit(1);
});

server.listen(0, '127.0.0.1', () => writeServerInfo(server.address().port, 'listening'));
