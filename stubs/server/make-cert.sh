#!/bin/sh
# make-cert.sh: key material for the stand-in back-end server (StubServer.java), not for any real service.
# Usage: stubs/server/make-cert.sh [OUT_DIR]   (default target/stub-certs; password via STUB_STOREPASS, default stubpass)
# Writes into OUT_DIR:
#   server.jks     server key store (JKS, alias stub-server, self-signed RSA cert with the SANs below)
#   server.crt     the server certificate (PEM), e.g. for curl --cacert
#   truststore.jks client trust store (JKS) holding only that certificate
#   hosts          for -Djdk.net.hosts.file: the app's back-end host names -> 127.0.0.1
set -eu
OUT=${1:-target/stub-certs}
PW=${STUB_STOREPASS:-stubpass}
KEYTOOL=keytool
[ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/keytool" ] && KEYTOOL="$JAVA_HOME/bin/keytool"
HOSTS="api.service.example api.vpn-service.example api.payments.example vpn-service.example vpn-backend.example catalog.example api.backend.example vpn.service.example"
SAN="dns:api.service.example,dns:api.vpn-service.example,dns:api.payments.example,dns:vpn-service.example,dns:vpn-backend.example,dns:catalog.example,dns:api.backend.example,dns:localhost,ip:127.0.0.1"
mkdir -p "$OUT"
rm -f "$OUT/server.jks" "$OUT/server.crt" "$OUT/truststore.jks" "$OUT/hosts"
"$KEYTOOL" -genkeypair -noprompt -alias stub-server -keyalg RSA -keysize 2048 -validity 3650 \
  -storetype JKS -keystore "$OUT/server.jks" -storepass "$PW" -keypass "$PW" \
  -dname "CN=stub-server, O=Stand-in for the app back ends" -ext "SAN=$SAN" 2>/dev/null
"$KEYTOOL" -exportcert -rfc -alias stub-server -keystore "$OUT/server.jks" -storepass "$PW" -file "$OUT/server.crt" 2>/dev/null
"$KEYTOOL" -importcert -noprompt -alias stub-server -file "$OUT/server.crt" \
  -storetype JKS -keystore "$OUT/truststore.jks" -storepass "$PW" 2>/dev/null
{
  echo "127.0.0.1 localhost"
  for h in $HOSTS; do echo "127.0.0.1 $h"; done
} > "$OUT/hosts"
echo "stub certs in $OUT: server.jks truststore.jks server.crt hosts (password $PW)"
