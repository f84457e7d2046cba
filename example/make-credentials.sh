#!/usr/bin/env bash
# Makes the example's credentials with keytool, in the folder given (default
# /tmp/csu-example), all opened with the password given (default changeit):
# a CA, the node credentials (nodecredentials.p12), the CA certificate in
# trusted/ca.trustedCert, the user's credentials for the SSU login stand-in
# (user.p12) and the client's trust store (truststore.p12).
set -euo pipefail
dir=${1:-/tmp/csu-example}
pass=${2:-changeit}
rm -rf "$dir"
mkdir -p "$dir/trusted"
cd "$dir"
kt() { keytool -noprompt -storetype PKCS12 -storepass "$pass" -keypass "$pass" "$@"; }

kt -genkeypair -keystore ca.p12 -alias ca -keyalg RSA -keysize 2048 -validity 365 -dname CN=ExampleCA -ext bc:c
kt -exportcert -keystore ca.p12 -alias ca -rfc -file trusted/ca.trustedCert
for name in node user; do
    kt -genkeypair -keystore "$name.p12" -alias "$name" -keyalg RSA -keysize 2048 -validity 365 -dname "CN=$name"
    kt -certreq -keystore "$name.p12" -alias "$name" -file "$name.csr"
    kt -gencert -keystore ca.p12 -alias ca -validity 365 -infile "$name.csr" -outfile "$name.pem"
    kt -importcert -keystore "$name.p12" -alias ca -file trusted/ca.trustedCert
    kt -importcert -keystore "$name.p12" -alias "$name" -file "$name.pem"
done
mv node.p12 nodecredentials.p12
kt -importcert -keystore truststore.p12 -alias ca -file trusted/ca.trustedCert
rm -f ./*.csr ./*.pem
echo "Example credentials in $dir"
