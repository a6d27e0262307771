#!/usr/bin/env bash
# Builds MPS, starts what it needs on localhost (ZooKeeper :2181, Redis :6379, a single-node Kafka broker :9092
# in KRaft mode, the Mongo stand-in :27017), then runs MPS on :8080. Extra arguments go to MPS
# (e.g. --mps.sync.enabled=true, --spring.profiles.active=ali). Servers already listening are left as they are.
# Logs and data go to servers/data; Ctrl-C stops MPS, `bash run.sh stop` stops the servers.
set -e
cd "$(dirname "$0")"
DATA=servers/data
if [ "$1" = stop ]; then
    for p in "$DATA"/*.pid; do [ -f "$p" ] && kill "$(cat "$p")" 2>/dev/null; rm -f "$p"; done
    redis-cli shutdown nosave 2>/dev/null || true
    exit 0
fi
mkdir -p "$DATA"
listening() { (exec 3<>"/dev/tcp/localhost/$1") 2>/dev/null; }
wait_for() { for _ in $(seq 60); do listening "$1" && return 0; sleep 1; done; echo "port $1 did not open" >&2; exit 1; }
start() {  # name port main-class args...
    local name=$1 port=$2; shift 2
    listening "$port" && return 0
    echo "starting $name on :$port"
    nohup java -cp "$CP" "$@" > "$DATA/$name.log" 2>&1 &
    echo $! > "$DATA/$name.pid"
    wait_for "$port"
}

mvn -q -B install -DskipTests
mvn -q -B -pl mps dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/servers.classpath
CP="$(cat mps/target/servers.classpath):stubs/target/classes"

command -v redis-server >/dev/null || { apt-get update -qq && apt-get install -y -qq redis-server; }
listening 6379 || redis-server --port 6379 --daemonize yes --dir "$DATA" --logfile "$PWD/$DATA/redis.log"
start zookeeper 2181 -Dzookeeper.admin.enableServer=false org.apache.zookeeper.server.ZooKeeperServerMain 2181 "$DATA/zookeeper"
if ! listening 9092 && [ ! -f "$DATA/kafka/meta.properties" ]; then
    java -cp "$CP" kafka.tools.StorageTool format -t "$(java -cp "$CP" kafka.tools.StorageTool random-uuid)" \
        -c servers/kafka.properties > "$DATA/kafka-format.log"
fi
start kafka 9092 kafka.Kafka servers/kafka.properties
start mongo 27017 com.valdanix.stubs.mongo.MongoStandIn 27017

exec java -jar mps/target/mps-1.0.0-SNAPSHOT.jar "$@"
