// Stand-in for the Node.js Mobile runtime library (libnode), which these machines lack:
// node::Start runs this machine's own `node` program with the same arguments and waits for it.
#include "node.h"

#include <csignal>
#include <sys/prctl.h>
#include <sys/wait.h>
#include <unistd.h>

namespace node {
int Start(int argc, char *argv[]) {
    pid_t pid = fork();
    if (pid == 0) {
        prctl(PR_SET_PDEATHSIG, SIGKILL);  // dies with the thread that started it
        dup2(STDERR_FILENO, STDOUT_FILENO);  // the JVM's stdout may be a test runner's channel
        execvp("node", argv);
        _exit(127);
    }
    int status;
    if (pid < 0 || waitpid(pid, &status, 0) < 0) {
        return -1;
    }
    return WIFEXITED(status) ? WEXITSTATUS(status) : 128 + WTERMSIG(status);
}
}
