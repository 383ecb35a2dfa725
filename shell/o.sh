#!/usr/bin/env bash
# ORCH_Daemon's shell wrapper, started by Processes.launchProcesses:
#   o.sh <shellPath/x_Shell> <x_Shell> <rundate> <c_Run>
# Runs the script with rundate and c_Run in a process group of its own and SIGINT at its default
# (even if the daemon was started with it ignored), so that kill -INT -- -<PID> stops it and its
# children, and writes its start (Eseguo, PID of the group) and its end
# (Eseguita, return code) to logshell.log beside this file, as Logshell.readLogshell reads them.
# The script's own output goes to logshell.out beside it.
dir=$(dirname "$0")
set -m
env --default-signal=INT "$1" "$3" "$4" >> "$dir/logshell.out" 2>&1 &
pid=$!
echo "o.sh: avvio della shell $2 run $4 Eseguo PID $pid il $(date '+%F %T')" >> "$dir/logshell.log"
wait $pid
rc=$?
echo "o.sh: fine della shell $2 run $4 Eseguita RC $rc il $(date '+%F %T')" >> "$dir/logshell.log"
