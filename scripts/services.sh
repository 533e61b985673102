#!/usr/bin/env bash
# Installs (if absent) and starts the servers the engine needs on this machine: MariaDB for
# dw-dataSource and RabbitMQ for the snapshot queues, without systemd and idempotently; creates
# the database and user named by spring.datasource.* in application.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
PROPS=agiledataengine/src/main/resources/application.properties
SUDO=""; [ "$(id -u)" = 0 ] || SUDO=sudo

prop() { sed -n "s/^$1=//p" "$PROPS" | tail -1; }

wait_for() {  # wait_for <seconds> <command...>
    local n=$1; shift
    for _ in $(seq "$n"); do "$@" >/dev/null 2>&1 && return 0; sleep 1; done
    echo "timed out waiting for: $*" >&2; return 1
}

# install
missing=()
command -v mysqld_safe >/dev/null || missing+=(mariadb-server)
command -v mysql >/dev/null || missing+=(mariadb-client)
command -v rabbitmq-server >/dev/null || missing+=(rabbitmq-server)
if [ ${#missing[@]} -gt 0 ]; then
    $SUDO apt-get update -q
    $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${missing[@]}"
fi

# MariaDB
if ! $SUDO mysqladmin ping >/dev/null 2>&1; then
    $SUDO mkdir -p /run/mysqld && $SUDO chown mysql /run/mysqld
    [ -d /var/lib/mysql/mysql ] || $SUDO mariadb-install-db --user=mysql >/dev/null
    $SUDO sh -c 'nohup mysqld_safe --user=mysql >/dev/null 2>&1 &'
    wait_for 60 $SUDO mysqladmin ping
fi

# RabbitMQ (guest/guest on 127.0.0.1:5672, as in application.properties)
if ! $SUDO rabbitmqctl -q status >/dev/null 2>&1; then
    $SUDO rabbitmq-server -detached
    wait_for 60 $SUDO rabbitmqctl -q await_startup
fi

# the database and user of spring.datasource.*
url=$(prop spring.datasource.url)              # jdbc:mariadb://127.0.0.1:3306/agiledataengine
db=${url##*/}; db=${db%%\?*}
user=$(prop spring.datasource.username)
password=$(prop spring.datasource.password)
$SUDO mysql -uroot <<SQL
CREATE DATABASE IF NOT EXISTS \`$db\` CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$password';
CREATE USER IF NOT EXISTS '$user'@'127.0.0.1' IDENTIFIED BY '$password';
GRANT ALL PRIVILEGES ON \`$db\`.* TO '$user'@'localhost';
GRANT ALL PRIVILEGES ON \`$db\`.* TO '$user'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
echo "MariaDB (database $db, user $user) and RabbitMQ are up"
