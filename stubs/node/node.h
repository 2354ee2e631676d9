// Stand-in for the header of the Node.js Mobile runtime (libnode): only what native-lib calls.
#pragma once

namespace node {
int Start(int argc, char *argv[]);
}
