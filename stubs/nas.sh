#!/usr/bin/env bash
# The NAS for runs and tests: real Samba (Debian's smbd) on 127.0.0.1:445, sharing "medien" with
# small sample media made by Debian's ffmpeg, for the user "brirolio". Everything it keeps (its own
# smb.conf, passdb, lock, state and pid folders, the user list for nss_wrapper, the media) lies in
# NAS_DIR, so neither /etc/samba, /etc/passwd nor a system service is touched. Runs as root.
#   bash stubs/nas.sh start   starts it unless it runs, then prints the NAS connection as JSON
#   bash stubs/nas.sh stop    stops it
set -euo pipefail
NAS_DIR=${NAS_DIR:-/tmp/brirolio-nas}
NAS_ADDRESS=${NAS_ADDRESS:-127.0.0.1}
NAS_SHARE=medien
NAS_USER=brirolio
NAS_PASSWORD=${NAS_PASSWORD:-brirolio-nas}
CONF=$NAS_DIR/smb.conf

# The Samba user needs a Unix account; nss_wrapper serves it from NAS_DIR instead of /etc/passwd.
nss() {
  LD_PRELOAD=$(ls /usr/lib/*/libnss_wrapper.so | head -n 1) NSS_WRAPPER_PASSWD=$NAS_DIR/passwd \
    NSS_WRAPPER_GROUP=$NAS_DIR/group "$@"
}

# A pid file counts only while its process still runs with this configuration.
alive() { [ -f "$1" ] && grep -qs "$CONF" "/proc/$(cat "$1")/cmdline"; }
running() { alive "$NAS_DIR/run/smbd.pid"; }

# A few seconds of tiny video with a German audio track. The old mtime keeps the files past the
# app's settle time for files still being copied.
clip() {
  mkdir -p "$(dirname "$2")"
  [ -s "$2" ] || ffmpeg -nostdin -v error -y -f lavfi -i "testsrc=size=160x90:rate=10:duration=$1" \
    -f lavfi -i "sine=frequency=440:duration=$1" -c:v libx264 -preset ultrafast -pix_fmt yuv420p \
    -c:a aac -b:a 32k -metadata:s:a:0 language=ger -shortest "$2"
  touch -d '2024-01-01 12:00' "$2"
}

media() {
  local root=$NAS_DIR/$NAS_SHARE
  clip 3 "$root/Filme/Der kleine Testfilm (2021)/Der kleine Testfilm (2021).mkv"
  clip 4 "$root/Filme/Reise ans Meer (2019)/Reise ans Meer (2019).mp4"
  clip 2 "$root/Serien/Die Testserie/Staffel 01/Die Testserie S01E01.mkv"
  clip 2 "$root/Serien/Die Testserie/Staffel 01/Die Testserie S01E02.mkv"
  clip 2 "$root/Serien/Die Testserie/Staffel 02/Die Testserie S02E01.mkv"
}

start() {
  mkdir -p "$NAS_DIR"/{private,lock,state,cache,run,log}
  # Builds in several worktrees may start it at once; one start runs at a time.
  exec 9>"$NAS_DIR/start.lock"
  flock 9
  media
  cat > "$CONF" <<EOF
[global]
  server role = standalone server
  interfaces = $NAS_ADDRESS
  bind interfaces only = yes
  smb ports = 445
  disable netbios = yes
  server min protocol = SMB2
  map to guest = never
  passdb backend = tdbsam:$NAS_DIR/private/passdb.tdb
  private dir = $NAS_DIR/private
  binddns dir = $NAS_DIR/private
  lock directory = $NAS_DIR/lock
  state directory = $NAS_DIR/state
  cache directory = $NAS_DIR/cache
  pid directory = $NAS_DIR/run
  ncalrpc dir = $NAS_DIR/run/ncalrpc
  usershare path =
  log file = $NAS_DIR/log/%m.log
  load printers = no
  printcap name = /dev/null
  disable spoolss = yes

[$NAS_SHARE]
  path = $NAS_DIR/$NAS_SHARE
  read only = yes
  valid users = $NAS_USER
EOF
  printf 'root:x:0:0::/root:/bin/false\nnobody:x:65534:65534::/:/bin/false\n%s:x:1000:1000::/:/bin/false\n' \
    "$NAS_USER" > "$NAS_DIR/passwd"
  printf 'root:x:0:\nnogroup:x:65534:\n%s:x:1000:\n' "$NAS_USER" > "$NAS_DIR/group"
  if ! running; then
    printf '%s\n%s\n' "$NAS_PASSWORD" "$NAS_PASSWORD" | nss smbpasswd -c "$CONF" -s -a "$NAS_USER" >/dev/null
    nss smbd -D -s "$CONF" 9>&-
    for _ in $(seq 50); do
      (exec 3<>"/dev/tcp/$NAS_ADDRESS/445") 2>/dev/null && break
      sleep 0.2
    done
  fi
  running || { echo "smbd did not start, see $NAS_DIR/log" >&2; exit 1; }
  printf '{"path": "\\\\\\\\%s\\\\%s", "username": "%s", "password": "%s"}\n' \
    "$NAS_ADDRESS" "$NAS_SHARE" "$NAS_USER" "$NAS_PASSWORD"
}

# smbd starts samba-dcerpcd on demand (for share lists), which outlives it unless stopped too.
stop() {
  local file pid
  for file in "$NAS_DIR/run/smbd.pid" "$NAS_DIR/run/samba-dcerpcd.pid"; do
    alive "$file" || continue
    pid=$(cat "$file")
    kill "$pid"
    while [ -e "/proc/$pid" ] && ! grep -qs zombie "/proc/$pid/status"; do sleep 0.1; done
  done
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
