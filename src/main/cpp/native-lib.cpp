#include <jni.h>
#include <cstdlib>
#include <cstring>

#include "node.h"

// Hands NodeService's arguments to node::Start and gives back its exit code as an Integer
extern "C" JNIEXPORT jobject JNICALL
Java_com_talvira_screening_NodeService_startNodeWithArguments(JNIEnv *env, jobject /* this */, jobjectArray arguments) {
    jsize argc = env->GetArrayLength(arguments);

    // node wants its arguments one after another in a single block of memory
    size_t size = 0;
    for (jsize i = 0; i < argc; i++) {
        size += env->GetStringUTFLength((jstring) env->GetObjectArrayElement(arguments, i)) + 1;
    }
    char *block = (char *) calloc(size, 1);
    char **argv = new char *[argc + 1];
    char *current = block;
    for (jsize i = 0; i < argc; i++) {
        jstring argument = (jstring) env->GetObjectArrayElement(arguments, i);
        const char *chars = env->GetStringUTFChars(argument, nullptr);
        strcpy(current, chars);
        env->ReleaseStringUTFChars(argument, chars);
        argv[i] = current;
        current += strlen(current) + 1;
    }
    argv[argc] = nullptr;

    int result = node::Start(argc, argv);

    delete[] argv;
    free(block);

    jclass integerClass = env->FindClass("java/lang/Integer");
    jmethodID valueOf = env->GetStaticMethodID(integerClass, "valueOf", "(I)Ljava/lang/Integer;");
    return env->CallStaticObjectMethod(integerClass, valueOf, result);
}
