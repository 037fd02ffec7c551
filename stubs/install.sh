#!/usr/bin/env bash
# Installs the stand-in Oracle host (see the README): compiles the stand-ins,
# starts the store (an H2 TCP server on 127.0.0.1), loads the schema and the seed file given
# (default stubs/seed.sql), writes the stand-in SIDs into /etc/oratab with ORACLE_HOME at
# stubs/home, and installs /etc/init.d/oracleasm.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
cd "$root"
seed=${1:-stubs/seed.sql}
port=${STANDIN_PORT:-9092}

mvn -B -q test-compile
mvn -B -q dependency:build-classpath -DincludeArtifactIds=h2 -Dmdep.outputFile=target/h2.classpath
h2=$(cat target/h2.classpath)
echo "$root/target/test-classes:$h2" > target/standin.classpath
# The classpath a run against the stand-in uses (the example): the stand-in driver in place of ojdbc8.
mvn -B -q dependency:build-classpath -DincludeScope=test -DexcludeArtifactIds=ojdbc8 -Dmdep.outputFile=target/deps.classpath
echo "$root/target/classes:$root/target/test-classes:$(cat target/deps.classpath)" > target/run.classpath

if ! (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
    mkdir -p target/store
    nohup setsid java -cp "$h2" org.h2.tools.Server -tcp -tcpPort "$port" -ifNotExists \
        -baseDir "$root/target/store" > target/store.log 2>&1 < /dev/null 3>&- 4>&- 5>&- 6>&- 7>&- 8>&- 9>&- &
    for _ in $(seq 1 50); do
        (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
        sleep 0.2
    done
fi

sids=$(stubs/standin Store reset "$seed")

home="$root/stubs/home"
touch /etc/oratab
grep -v ':/.*/stubs/home:' /etc/oratab > target/oratab || true
for sid in $sids; do echo "$sid:$home:N" >> target/oratab; done
cat target/oratab > /etc/oratab

cat > /etc/init.d/oracleasm <<ASM
#!/bin/sh
# Stand-in for ASMLib's oracleasm ($root/stubs/java/standin/OracleAsm.java).
exec "$root/stubs/standin" OracleAsm "\$@"
ASM
chmod +x /etc/init.d/oracleasm
echo "stand-in Oracle host ready: store on 127.0.0.1:$port, SIDs: $(echo $sids)"
