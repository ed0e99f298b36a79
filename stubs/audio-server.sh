#!/usr/bin/env bash
# Stand-in audio server: the track arrays (src/main/res/values/arrays.xml) point at
# http://localhost:8000/. This serves stubs/audio (two short silent WAV files) there.
exec python3 -m http.server 8000 --bind 127.0.0.1 --directory "$(dirname "$0")/audio"
