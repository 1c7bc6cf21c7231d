#!/usr/bin/env bash
# Builds the user store afresh: starts the local PostgreSQL if it is not running, drops and
# recreates the database (default "sec"; another name as first argument) and loads the schema
# and the seed data.
set -euo pipefail
cd "$(dirname "$0")"
DB="${1:-sec}"
PSQL=(psql -h 127.0.0.1 -U postgres -v ON_ERROR_STOP=1 -q)
if ! pg_isready -q -h 127.0.0.1 -p 5432; then
  pg_ctlcluster --skip-systemctl-redirect "$(ls /etc/postgresql)" main start
fi
"${PSQL[@]}" -d postgres -c "DROP DATABASE IF EXISTS \"$DB\" WITH (FORCE)" -c "CREATE DATABASE \"$DB\""
"${PSQL[@]}" -d "$DB" -f schema.sql -f seed.sql
echo "database $DB created"
