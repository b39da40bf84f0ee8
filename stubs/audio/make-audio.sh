#!/bin/sh
# Makes the stream audio kept beside this script (sox, lame and ffmpeg from Debian): three 2-second
# tones, looped by server.py as loop.mp3 (MP3 64 kbit/s CBR) and loop.aac (ADTS AAC), and three
# 4-second ADTS AAC segments for the HLS stream.
set -e
cd "$(dirname "$0")"
t=$(mktemp -d)
for n in a:440 b:554 c:659; do sox -n -r 44100 -c 1 -b 16 "$t/${n%%:*}.wav" synth 2 sine "${n#*:}" fade 0.05 2 0.05; done
sox "$t/a.wav" "$t/b.wav" "$t/c.wav" "$t/abc.wav"
lame --quiet --noreplaygain -t --cbr -b 64 -m m "$t/abc.wav" loop.mp3
ffmpeg -loglevel error -y -i "$t/abc.wav" -c:a aac -b:a 64k -f adts loop.aac
i=0
for n in a b c; do
	sox "$t/$n.wav" "$t/$n.wav" "$t/seg.wav"
	ffmpeg -loglevel error -y -i "$t/seg.wav" -c:a aac -b:a 64k -f adts "seg$i.aac"
	i=$((i + 1))
done
rm -r "$t"
