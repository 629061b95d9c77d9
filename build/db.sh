#!/usr/bin/env bash
# Starts the local MariaDB server (as root, without systemd) if it isn't running, and loads the app's schema
# and stored procedures from src/main/sql. Safe to run again: the SQL keeps existing data.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! mysqladmin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
  nohup mysqld_safe --user=mysql --bind-address=127.0.0.1 >/tmp/mysqld_safe.log 2>&1 &
  for i in $(seq 1 60); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mysql -uroot < src/main/sql/schema.sql
cat src/main/sql/procedures/*.sql | mysql -uroot mydb
