set -e
# Unpacks each support AAR, and its classes.jar onto the class path (test-only ones onto the test class path).
cd "${1:-target}"
unpack() { n=$(basename $1 .aar); rm -rf aar/$n; mkdir -p aar/$n $2; (cd aar/$n && jar xf ../../$1); (cd $2 && jar xf ../aar/$n/classes.jar); }
for f in aars/*.aar; do unpack $f classes; done
for f in test-aars/*.aar; do [ -e aars/$(basename $f) ] || unpack $f test-classes; done
rm -rf classes/META-INF test-classes/META-INF
