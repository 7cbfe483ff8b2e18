#!/usr/bin/env bash
# Development aid: finds which files of src/main/java compile together with stubs/ and the
# generated R, and rewrites the <excludes> list of pom.xml to the files that don't.
#   tools/fixpoint.sh            rewrite the pom's excludes
#   tools/fixpoint.sh -n PREFIX  only print the first-pass errors of files under PREFIX (no rewrite)
set -uo pipefail
cd "$(dirname "$0")/.."
W=$(mktemp -d /tmp/fixpoint.XXXXXX); trap 'rm -rf "$W"' EXIT
[ -f target/cp.txt ] || mvn -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null
CP=$(cat target/cp.txt)
mkdir -p "$W/r" && aapt package -f -m -J "$W/r" -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F "$W/res.ap_" \
  --extra-packages com.fenrerex.assistant.video:com.fenrerex.assistant.tools:com.fenrerex.assistant.gallery:com.xiaomi.passport || exit 1
find src/main/java -name '*.java' ! -name '*.*.java' | sort > "$W/set"
find stubs "$W/r" -name '*.java' 2>/dev/null | sort > "$W/fixed"
ONLY=""; [ "${1:-}" = "-n" ] && ONLY="${2:-src/}"
for i in $(seq 1 20); do
  rm -rf "$W/out"; mkdir "$W/out"
  javac -nowarn -proc:none -encoding UTF-8 -Xmaxerrs 100000 -cp "$CP" -d "$W/out" @"$W/set" @"$W/fixed" > "$W/err" 2>&1
  rc=$?
  if [ -n "$ONLY" ]; then
    awk -v p="$ONLY" '/^[^ ].*\.java:[0-9]+: error/{show=index($0,p)==1} show' "$W/err"
    grep -E '^(stubs|/tmp)/' "$W/err" | head -20
    exit 0
  fi
  if grep -qE '^(stubs|/tmp)/[^:]+\.java:[0-9]+: error' "$W/err"; then echo "stubs/ or R does not compile:"; grep -A3 -E '^(stubs|/tmp)/' "$W/err" | head -40; exit 1; fi
  grep -oE '^src/main/java/[^:]+\.java' "$W/err" | sort -u > "$W/bad"
  if [ ! -s "$W/bad" ]; then
    [ $rc = 0 ] && break
    echo "javac failed outside src/main/java:"; head -40 "$W/err"; exit 1
  fi
  comm -23 "$W/set" "$W/bad" > "$W/set2"; mv "$W/set2" "$W/set"
done
find src/main/java -name '*.java' | sort | comm -23 - "$W/set" | sed 's|^src/main/java/||' > "$W/out.txt"
python3 - "$W/out.txt" <<'PY'
import re, sys
out = [l.strip() for l in open(sys.argv[1]) if l.strip()]
p = 'pom.xml'; s = open(p).read()
body = ''.join('          <exclude>%s</exclude>\n' % f for f in out)
s = re.sub(r'(<excludes>\n)(.*?)(\s*</excludes>)', lambda m: m.group(1) + body.rstrip('\n') + m.group(3), s, flags=re.S)
open(p, 'w').write(s)
PY
echo "in the build: $(wc -l < "$W/set") files; out: $(wc -l < "$W/out.txt")"
