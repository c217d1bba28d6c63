#!/bin/sh
# Discovery script of the README example: device type "Site" (address $1) with two "Site Node"
# children and a table. Run for the child type, it hands on what the parent printed.
if [ -n "$parentScriptOutput" ]; then printf '%s\n' "$parentScriptOutput"; exit 0; fi
cat <<JSON
{"IP Address": "$1", "DNS Name": "site-$1", "Unique Name": "site-$1", "OS Version": "$(uname -s)",
 "Racks": [{"rack": "R1", "units": 42}, {"rack": "R2", "units": 24}],
 "Site Node": [
  {"IP Address": "127.0.0.2", "DNS Name": "node-a", "Unique Name": "node-a", "Role": "primary"},
  {"IP Address": "127.0.0.3", "DNS Name": "node-b", "Unique Name": "node-b", "Role": "standby"}]}
JSON
