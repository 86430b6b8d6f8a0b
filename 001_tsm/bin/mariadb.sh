#!/usr/bin/env bash
# Starts the local MariaDB (Debian's package) and makes the manager node's database and user.
# Settings: TSM_DB_NAME (tsm), TSM_DB_USER (tsm), TSM_DB_PASSWORD (tsm).
set -euo pipefail
db=${TSM_DB_NAME:-tsm}; user=${TSM_DB_USER:-tsm}; pass=${TSM_DB_PASSWORD:-tsm}
if ! mysqladmin ping >/dev/null 2>&1; then
  service mariadb start >/dev/null 2>&1 || {
    mkdir -p /run/mysqld && chown mysql /run/mysqld
    (mysqld_safe >/dev/null 2>&1 &)
  }
  for _ in $(seq 30); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mysql -uroot <<SQL
CREATE DATABASE IF NOT EXISTS \`$db\`;
CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$pass';
CREATE USER IF NOT EXISTS '$user'@'127.0.0.1' IDENTIFIED BY '$pass';
GRANT ALL ON \`$db\`.* TO '$user'@'localhost';
GRANT ALL ON \`$db\`.* TO '$user'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
echo "MariaDB ready: jdbc:mysql://127.0.0.1:3306/$db user $user"
