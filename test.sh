#!/bin/bash
# Builds the app and runs every test (as root): installs the Debian packages it needs, checks the
# shaders, starts the test SMB server (src/test/samba), runs Maven, and stops the server again.
set -euo pipefail
cd "$(dirname "$0")"
need=""
command -v aapt >/dev/null || need="$need aapt"
[ -f /usr/share/android-framework-res/framework-res.apk ] || need="$need android-framework-res"
command -v glslangValidator >/dev/null || need="$need glslang-tools"
command -v smbd >/dev/null || need="$need samba"
command -v mvn >/dev/null || need="$need maven"
if [ -n "$need" ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends $need
fi
for f in src/main/res/raw/*.glsl; do
  case "$f" in *_vs.glsl) stage=vert;; *) stage=frag;; esac
  glslangValidator -S $stage "$f" >/dev/null || { glslangValidator -S $stage "$f"; exit 1; }
done
# each vertex/fragment pair that the code links must agree on its varyings
for p in simpleblit_vs:simpleblit_ps ubershader_vs:texture_ps vignette_ubershader_vs:vignette_texture_ps \
         skybox_vs:texture_ps vignettte_skybox_vs:vignette_texture_ps water_vs:water_ps; do
  d=$(mktemp -d); cp src/main/res/raw/${p%:*}.glsl $d/v.vert; cp src/main/res/raw/${p#*:}.glsl $d/f.frag
  glslangValidator -l $d/v.vert $d/f.frag >/dev/null || { glslangValidator -l $d/v.vert $d/f.frag; exit 1; }
  rm -r $d
done
echo "shaders: OK"
bash src/test/samba/samba.sh setup
bash src/test/samba/samba.sh start
trap 'bash src/test/samba/samba.sh stop' EXIT
mvn -B test "$@"
