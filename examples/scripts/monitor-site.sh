#!/bin/sh
# Monitor script for the Site devices of discover-site.sh. One run gives the values of every monitor
# of the script: one value (site-load), instance/value rows (rack-usage, delimiter ","), a list (services).
# $1 is the device polled ({deviceName}).
echo "<--monitor site-load starts-->"
echo "7"
echo "<--monitor site-load ends-->"
echo "<--monitor rack-usage starts-->"
echo "instance,value"
echo "R1,80"
echo "R2,35"
echo "<--monitor rack-usage ends-->"
echo "<--monitor services starts-->"
echo "sshd on $1"
echo "cron on $1"
echo "<--monitor services ends-->"
