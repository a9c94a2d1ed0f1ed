#!/bin/bash
# Test SMB server for NetworkShareTest: share 127.0.0.1/photos, user slideuser / slidepass.
# usage: samba.sh setup|start|stop   (as root; state in $SAMBA_DIR, default /tmp/slideshow-samba)
set -euo pipefail
B=${SAMBA_DIR:-/tmp/slideshow-samba}
CONF=$B/smb.conf
listening() { (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null; }
case "${1:-}" in
setup)
  if ! command -v smbd >/dev/null; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends samba
  fi
  # the package may auto-start a system smbd on 445
  if [ -d /run/systemd/system ]; then systemctl disable --now smbd nmbd samba-ad-dc 2>/dev/null || true
  elif command -v service >/dev/null; then service smbd stop >/dev/null 2>&1 || true; fi
  mkdir -p $B/var/lock $B/var/state $B/var/cache $B/var/run $B/var/ncalrpc $B/var/log
  install -d -m 700 $B/var/private
  sed "s#SAMBA_DIR#$B#g" "$(dirname "$0")/smb.conf" > $CONF
  id -u slideuser >/dev/null 2>&1 || useradd --system --no-create-home --shell /usr/sbin/nologin slideuser
  printf 'slidepass\nslidepass\n' | smbpasswd -c $CONF -a -s slideuser >/dev/null
  rm -rf $B/photos
  mkdir -p $B/photos/sub
  python3 - $B/photos <<'PY'
import struct, sys, zlib
def png(path, w, h, rgb):
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    open(path, 'wb').write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
                           + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))
d = sys.argv[1]
png(d + '/red.png', 64, 48, (255, 0, 0))
png(d + '/green.png', 48, 64, (0, 255, 0))
png(d + '/sub/blue.png', 32, 32, (0, 0, 255))
open(d + '/broken.jpg', 'wb').write(b'not a picture')
open(d + '/notes.txt', 'w').write('not a picture either')
PY
  chmod -R a+rX $B/photos
  testparm -s $CONF >/dev/null 2>&1 || { echo "bad smb.conf" >&2; exit 1; }
  ;;
start)
  if listening; then echo "something already listens on 127.0.0.1:445" >&2; exit 1; fi
  # no --no-process-group: smbd's SIGTERM handling would signal the caller's process group
  smbd --foreground -s $CONF -l $B/var/log </dev/null >$B/var/log/smbd.stdout 2>&1 &
  echo $! > $B/var/smbd.pid
  for i in $(seq 1 150); do
    listening && { echo "smbd $(cat $B/var/smbd.pid) up"; exit 0; }
    kill -0 "$(cat $B/var/smbd.pid)" 2>/dev/null || { cat $B/var/log/smbd.stdout $B/var/log/log.smbd >&2; exit 1; }
    sleep 0.1
  done
  echo "smbd did not listen on 127.0.0.1:445 within 15s" >&2; exit 1
  ;;
stop)
  pid=$(cat $B/var/smbd.pid 2>/dev/null || true)
  [ -n "$pid" ] || exit 0
  kill -TERM "$pid" 2>/dev/null || { rm -f $B/var/smbd.pid; exit 0; }
  for i in $(seq 1 100); do kill -0 "$pid" 2>/dev/null || { rm -f $B/var/smbd.pid; echo "smbd $pid stopped"; exit 0; }; sleep 0.1; done
  kill -KILL "$pid" 2>/dev/null || true; rm -f $B/var/smbd.pid
  ;;
*) echo "usage: $0 setup|start|stop" >&2; exit 2;;
esac
