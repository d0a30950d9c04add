#!/usr/bin/env bash
# Seeds the approved velnoVexBulbFirmware records for the stand-in lights' models, with their files,
# from server/firmware/ (made by server/firmware/make-images.js): model 0x21 (FTOA) version 0x0151, and
# model 0x41 (Nordic DFU) application version 0x0151 with its .dat init packet. Replaces earlier
# records of these models. Run after server/start.sh, against the same port:
#   server/seed-firmware.sh [PORT]     PORT 1337 (default)
set -euo pipefail
cd "$(dirname "$0")"
PORT="${1:-${PARSE_PORT:-1337}}"
[ -f firmware/velnovex-21-0151.bin ] || node firmware/make-images.js
node - "$PORT" "$PWD" <<'JS'
const fs = require('fs');
const [port, here] = process.argv.slice(2);
const cfg = require(here + '/config.template.json');
const base = `http://127.0.0.1:${port}/parse`;
const headers = { 'X-Parse-Application-Id': cfg.appId, 'X-Parse-Master-Key': cfg.masterKey };
const CLASS = 'velnoVexBulbFirmware';
const records = [
  { modelNumber: 0x21, versionNumber: 0x0151, bin: 'velnovex-21-0151.bin' },
  { modelNumber: 0x41, versionNumber: 0x0151, nordicFirmwareType: 4, bin: 'velnovex-41-app-0151.bin', dat: 'velnovex-41-app-0151.dat' },
];

async function call(method, path, body, type) {
  const res = await fetch(base + path, {
    method,
    headers: { ...headers, 'Content-Type': type || 'application/json' },
    body: body === undefined ? undefined : type ? body : JSON.stringify(body),
  });
  if (!res.ok) throw new Error(`${method} ${path}: ${res.status} ${await res.text()}`);
  return res.json();
}

async function upload(name) {
  const file = await call('POST', '/files/' + name, fs.readFileSync(`${here}/firmware/${name}`), 'application/octet-stream');
  return { __type: 'File', name: file.name, url: file.url };
}

(async () => {
  const where = encodeURIComponent(JSON.stringify({ modelNumber: { $in: records.map(r => r.modelNumber) } }));
  const old = await call('GET', `/classes/${CLASS}?where=${where}&limit=1000`);
  for (const o of old.results) await call('DELETE', `/classes/${CLASS}/${o.objectId}`);
  for (const r of records) {
    const record = { modelNumber: r.modelNumber, versionNumber: r.versionNumber, approved: true, ACL: { '*': { read: true } } };
    if (r.nordicFirmwareType) record.nordicFirmwareType = r.nordicFirmwareType;
    record.firmwareFileObject = await upload(r.bin);
    if (r.dat) record.nordicInitFileObject = await upload(r.dat);
    await call('POST', `/classes/${CLASS}`, record);
  }
  console.log(`seeded ${records.length} approved ${CLASS} records on 127.0.0.1:${port}`);
})().catch(e => { console.error(e.message); process.exit(1); });
JS
