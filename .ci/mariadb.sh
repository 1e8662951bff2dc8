#!/usr/bin/env bash
# Starts a local MariaDB for the plug-in's MySQL path (installs mariadb-server when missing), with its own
# data folder, listening on 127.0.0.1 only, and makes the database and user. Settings (defaults):
# RSMP_MYSQL_PORT (3306), RSMP_MYSQL_DATABASE (rankedsmp), RSMP_MYSQL_USER (rankedsmp),
# RSMP_MYSQL_PASSWORD (rankedsmp), RSMP_MYSQL_DIR (/tmp/rsmp-mariadb-<port>). Exports nothing.
set -euo pipefail
PORT=${RSMP_MYSQL_PORT:-3306}
DB=${RSMP_MYSQL_DATABASE:-rankedsmp}
DB_USER=${RSMP_MYSQL_USER:-rankedsmp}
DB_PASSWORD=${RSMP_MYSQL_PASSWORD:-rankedsmp}
DIR=${RSMP_MYSQL_DIR:-/tmp/rsmp-mariadb-$PORT}
SOCK=$DIR/mysqld.sock

if ! command -v mariadbd >/dev/null && ! command -v mysqld >/dev/null; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -q && apt-get install -y -q mariadb-server
fi
SERVER=$(command -v mariadbd || command -v mysqld)

if ! mariadb-admin --socket="$SOCK" ping >/dev/null 2>&1; then
  if [ ! -d "$DIR/data/mysql" ]; then
    mkdir -p "$DIR/data"
    mariadb-install-db --user="$(id -un)" --datadir="$DIR/data" --skip-test-db >"$DIR/install.log" 2>&1
  fi
  "$SERVER" --no-defaults --user="$(id -un)" --datadir="$DIR/data" --bind-address=127.0.0.1 --port="$PORT" \
    --socket="$SOCK" --pid-file="$DIR/mysqld.pid" --log-error="$DIR/error.log" >/dev/null 2>&1 &
  for _ in $(seq 60); do
    mariadb-admin --socket="$SOCK" ping >/dev/null 2>&1 && break
    sleep 0.5
  done
  mariadb-admin --socket="$SOCK" ping >/dev/null || { tail -20 "$DIR/error.log"; exit 1; }
fi

mariadb --socket="$SOCK" -u root <<SQL
CREATE DATABASE IF NOT EXISTS \`$DB\`;
CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASSWORD';
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
GRANT ALL ON \`$DB\`.* TO '$DB_USER'@'127.0.0.1';
GRANT ALL ON \`$DB\`.* TO '$DB_USER'@'localhost';
SQL
echo "MariaDB on 127.0.0.1:$PORT, database $DB, user $DB_USER (data in $DIR)"
