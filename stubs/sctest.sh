#!/usr/bin/env bash
# Stand-in for /eq/sctest.sh, the ARMBOX's script that sets its clock (host control, not rebuilt
# here): it records the date it was asked to set, one line a call, and prints it.
#   install -m 755 stubs/sctest.sh /eq/sctest.sh
echo "$1" >> /tmp/eqms-settime.log
echo "clock set to $1"
