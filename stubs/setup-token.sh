#!/usr/bin/env bash
# Stand-in for the USB token and its vendor PKCS#11 drivers: a SoftHSM2 token (Debian's softhsm2)
# holding a test signer's key and certificate, with SoftHSM's module linked at the driver paths
# that the library names. It also makes the test PKI that the CA server stand-in (stubs/java/stubs/
# CaServer.java) serves and the keychain file that the keychain stand-in reads.
# Run as root; it is idempotent: each run makes the PKI and the token anew. PIN: 1234.
set -euo pipefail
cd "$(dirname "$0")/.."
PKI=$PWD/stubs/pki
PIN=1234
LABEL=norvonix
MODULE=/usr/lib/softhsm/libsofthsm2.so

if ! command -v softhsm2-util >/dev/null || ! command -v pkcs11-tool >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq softhsm2 opensc >/dev/null
fi

# --- the test PKI ---
rm -rf "$PKI" && mkdir -p "$PKI" && cd "$PKI"
cat > ext.cnf <<'EOF'
[ca]
default_ca = root
[root]
database = index.txt
crlnumber = crlnumber
default_md = sha256
default_crl_days = 30
[signer]
keyUsage = critical, digitalSignature, nonRepudiation
authorityKeyIdentifier = keyid
subjectKeyIdentifier = hash
authorityInfoAccess = caIssuers;URI:http://localhost:8089/root.cer
crlDistributionPoints = URI:http://localhost:8089/root.crl
[tsa]
keyUsage = critical, digitalSignature
extendedKeyUsage = critical, timeStamping
authorityKeyIdentifier = keyid
[keychain]
keyUsage = critical, keyEncipherment
authorityKeyIdentifier = keyid
subjectKeyIdentifier = hash
authorityInfoAccess = caIssuers;URI:http://localhost:8089/root.cer
EOF
touch index.txt && echo 01 > crlnumber
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -keyout root.key -out root.pem \
    -subj "/O=Norvonix Test/CN=Norvonix Test Class 2 Root CA" \
    -addext "subjectKeyIdentifier=hash" -addext "authorityKeyIdentifier=keyid:always" 2>/dev/null
openssl x509 -in root.pem -outform DER -out root.cer
issue() { # name, serial, subject, extensions section
    openssl req -new -newkey rsa:2048 -nodes -keyout "$1.key" -subj "$3" -out "$1.csr" 2>/dev/null
    openssl x509 -req -in "$1.csr" -CA root.pem -CAkey root.key -set_serial "$2" -days 730 \
        -extfile ext.cnf -extensions "$4" -out "$1.pem" 2>/dev/null
    openssl x509 -in "$1.pem" -outform DER -out "$1.cer"
}
issue signer 0x5A17C0DE01 "/O=Norvonix Test/CN=Norvonix Test Signer" signer
issue tsa 0x5A17C0DE02 "/O=Norvonix Test/CN=Norvonix Test TSA" tsa
issue keychain 0x5A17C0DE03 "/O=Norvonix Test/CN=Norvonix Keychain User" keychain
openssl pkcs8 -topk8 -nocrypt -in tsa.key -outform DER -out tsa.p8
openssl pkcs12 -export -inkey keychain.key -in keychain.pem -certfile root.pem -name "keychain user" \
    -passout pass:changeit -out keychain.p12
openssl ca -gencrl -config ext.cnf -keyfile root.key -cert root.pem -out root.crl.pem 2>/dev/null
openssl crl -in root.crl.pem -outform DER -out root.crl

# --- the token, at slot id 0 ---
softhsm2-util --delete-token --token "$LABEL" >/dev/null 2>&1 || true
softhsm2-util --init-token --free --label "$LABEL" --so-pin 5678 --pin "$PIN" >/dev/null
softhsm2-util --import signer.key --token "$LABEL" --label signer --id 01 --pin "$PIN" >/dev/null
pkcs11-tool --module "$MODULE" --token-label "$LABEL" --login --pin "$PIN" \
    --write-object signer.cer --type cert --id 01 --label signer >/dev/null
serial=$(softhsm2-util --show-slots | awk -v l="$LABEL" '/Serial number:/ {s=$3} /Label:/ && $2==l {print s; exit}')
tokendir=$(grep -l -- "$serial" /var/lib/softhsm/tokens/*/token.object | xargs dirname)
zeroed=${serial:0:8}00000000
perl -0777 -pi -e "s/$serial/$zeroed/" "$tokendir/token.object"

# --- the vendor driver paths ---
mkdir -p /usr/local/lib/wdProxKeyUsbKeyTool
for path in /usr/lib/libeTPkcs11.so /usr/local/lib/libeTPKCS11.dylib \
            /usr/local/lib/wdProxKeyUsbKeyTool/libwdpkcs_Proxkey.dylib; do
    ln -sf "$MODULE" "$path"
done
echo "token $LABEL (serial $zeroed) at slot 0, PIN $PIN; PKI in $PKI"
