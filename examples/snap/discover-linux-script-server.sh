#!/bin/sh
# Discovery script of the snapshot example: device type "Linux Script Server" (address $1) with its
# memory, a "File Systems" table and one "Linux Script Disk" child. Run for the child type, it
# hands on what the parent printed.
if [ -n "$parentScriptOutput" ]; then printf '%s\n' "$parentScriptOutput"; exit 0; fi
cat <<JSON
{"IP Address": "$1", "DNS Name": "srv-$1", "Unique Name": "srv-$1", "OS Version": "Debian 12",
 "Memory Total": 4096, "Memory Used": 3072, "Memory Cached": 512,
 "File Systems": [{"Mount": "/", "Size": 40, "Used": 10}, {"Mount": "/home", "Size": 200, "Used": 150}],
 "Linux Script Disk": [{"IP Address": "127.0.0.41", "DNS Name": "sda-$1", "Unique Name": "sda-$1", "Capacity": 500}]}
JSON
