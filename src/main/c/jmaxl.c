/*
 * jmaxl: the native side of com.ralnetia.maxl. It implements the classes' native methods through
 * the MaxL C API and fills the Java fields that they read. Java int fields cannot hold a pointer,
 * so native memory is kept in a table here and Java holds its handle, an index into that table.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>
#include "maxl.h"

#define MAX_HANDLES 1024

static void *handles[MAX_HANDLES];
static int hInst = 0;

// Keeps p in the table and returns its handle; handle 0 stands for none.
static int handleNew(void *p) {
    int i;
    for(i = 0; i < MAX_HANDLES; i++) {
        if(handles[i] == NULL) {
            handles[i] = p;
            return i + 1;
        }
    }
    return 0;
}

static void *handleGet(int handle) {
    return handle > 0 && handle <= MAX_HANDLES ? handles[handle - 1] : NULL;
}

// Removes the handle from the table and frees its memory.
static void handleFree(int handle) {
    if(handleGet(handle) != NULL) {
        free(handles[handle - 1]);
        handles[handle - 1] = NULL;
    }
}

static jint getInt(JNIEnv *env, jobject obj, const char *name) {
    return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I"));
}

static void setInt(JNIEnv *env, jobject obj, const char *name, jint value) {
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I"), value);
}

static void setObject(JNIEnv *env, jobject obj, const char *name, const char *sig, jobject value) {
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig), value);
}

static jobject newObject(JNIEnv *env, const char *className, const char *sig, ...) {
    jclass cls = (*env)->FindClass(env, className);
    jobject obj;
    va_list args;
    va_start(args, sig);
    obj = (*env)->NewObjectV(env, cls, (*env)->GetMethodID(env, cls, "<init>", sig), args);
    va_end(args);
    return obj;
}

// The bytes of one value in a fetch buffer: a CHAR value is cut to maxFieldSize when it is set.
static int cellSize(MAXL_COLUMN *column, int maxFieldSize) {
    if(column->type == MAXL_TYPE_CHAR) {
        return (maxFieldSize > 0 ? maxFieldSize : column->width) + 1;
    }
    return column->width;
}

// The value of row fetchIndex of the last fetch in column columnIndex (1-based).
static char *cell(JNIEnv *env, jobject rsmd, int maxFieldSize, int fetchIndex, int columnIndex) {
    MAXL_COLUMN *columns = handleGet(getInt(env, rsmd, "pHeader"));
    char **rows = handleGet(getInt(env, rsmd, "pRows"));
    return rows[columnIndex - 1] + fetchIndex * cellSize(&columns[columnIndex - 1], maxFieldSize);
}

JNIEXPORT jint JNICALL Java_com_ralnetia_maxl_DriverManager_init(JNIEnv *env, jclass cls) {
    return MaxLInit(&hInst);
}

JNIEXPORT jint JNICALL Java_com_ralnetia_maxl_DriverManager_term(JNIEnv *env, jobject self) {
    return MaxLTerm(hInst);
}

JNIEXPORT jobject JNICALL Java_com_ralnetia_maxl_DriverManager_sessionCreate(JNIEnv *env, jclass cls, jstring user, jstring password, jstring host) {
    const char *cUser = (*env)->GetStringUTFChars(env, user, NULL);
    const char *cPassword = (*env)->GetStringUTFChars(env, password, NULL);
    const char *cHost = (*env)->GetStringUTFChars(env, host, NULL);
    int sid, hCtx;
    int status = MaxLSessionCreate(hInst, cHost, cUser, cPassword, &sid, &hCtx);
    jobject session = NULL;
    (*env)->ReleaseStringUTFChars(env, user, cUser);
    (*env)->ReleaseStringUTFChars(env, password, cPassword);
    (*env)->ReleaseStringUTFChars(env, host, cHost);
    if(status == MAXL_MSGLVL_SUCCESS) {
        session = newObject(env, "com/ralnetia/maxl/SsnInfo", "()V");
        setInt(env, session, "sid", sid);
        setInt(env, session, "hInst", hInst);
        setInt(env, session, "hCtx", hCtx);
    }
    return session;
}

JNIEXPORT jint JNICALL Java_com_ralnetia_maxl_Connection_sessionDestroy(JNIEnv *env, jobject self, jobject session) {
    return MaxLSessionDestroy(getInt(env, session, "sid"));
}

// Moves session.message on to the next message of the last statement, or null when none is left.
JNIEXPORT jobject JNICALL Java_com_ralnetia_maxl_ResultSet_messageFetch(JNIEnv *env, jobject self, jobject session) {
    MAXL_MSG msg;
    jobject message = NULL;
    if(MaxLMessageFetch(getInt(env, session, "sid"), &msg) == MAXL_MSGLVL_SUCCESS) {
        message = newObject(env, "com/ralnetia/maxl/Message", "()V");
        setInt(env, message, "msgLvl", msg.level);
        setInt(env, message, "msgNum", msg.number);
        setObject(env, message, "msgText", "Ljava/lang/String;", (*env)->NewStringUTF(env, msg.text));
    }
    setObject(env, session, "message", "Lcom/ralnetia/maxl/Message;", message);
    return message;
}

JNIEXPORT jint JNICALL Java_com_ralnetia_maxl_Statement_exec(JNIEnv *env, jobject self, jobject session, jstring query, jint opMode) {
    const char *cQuery = (*env)->GetStringUTFChars(env, query, NULL);
    int arity;
    int status = MaxLExec(getInt(env, session, "sid"), cQuery, opMode, &arity);
    (*env)->ReleaseStringUTFChars(env, query, cQuery);
    setInt(env, session, "status", status);
    setInt(env, session, "arity", arity);
    Java_com_ralnetia_maxl_ResultSet_messageFetch(env, self, session);
    return status;
}

JNIEXPORT jobject JNICALL Java_com_ralnetia_maxl_ResultSet_describe(JNIEnv *env, jobject self, jobject session) {
    int arity = getInt(env, session, "arity"), i;
    MAXL_COLUMN *columns = calloc(arity, sizeof(MAXL_COLUMN));
    jobjectArray array = (*env)->NewObjectArray(env, arity, (*env)->FindClass(env, "com/ralnetia/maxl/Column"), NULL);
    jobject rsmd;
    MaxLDescribe(getInt(env, session, "sid"), columns);
    for(i = 0; i < arity; i++) {
        jobject column = newObject(env, "com/ralnetia/maxl/Column", "()V");
        setObject(env, column, "name", "Ljava/lang/String;", (*env)->NewStringUTF(env, columns[i].name));
        setInt(env, column, "width", columns[i].width);
        setInt(env, column, "type", columns[i].type);
        (*env)->SetObjectArrayElement(env, array, i, column);
        (*env)->DeleteLocalRef(env, column);
    }
    rsmd = newObject(env, "com/ralnetia/maxl/ResultSetMetaData", "([Lcom/ralnetia/maxl/Column;)V", array);
    setInt(env, rsmd, "pHeader", handleNew(columns));
    return rsmd;
}

JNIEXPORT jint JNICALL Java_com_ralnetia_maxl_ResultSet_fetch(JNIEnv *env, jobject self, jobject session, jint fetchSize, jint maxFieldSize, jobject rsmd) {
    MAXL_COLUMN *columns = handleGet(getInt(env, rsmd, "pHeader"));
    void **rows = handleGet(getInt(env, rsmd, "pRows"));
    int count = getInt(env, rsmd, "len"), sizes[count], fetched, status, i;
    for(i = 0; i < count; i++) {
        sizes[i] = cellSize(&columns[i], maxFieldSize);
    }
    // The buffers hold fetchSize rows; a ResultSet keeps its fetch size, so they are made once.
    if(rows == NULL) {
        rows = malloc(count * sizeof(void *));
        for(i = 0; i < count; i++) {
            rows[i] = malloc((size_t)fetchSize * sizes[i]);
        }
        setInt(env, rsmd, "pRows", handleNew(rows));
    }
    status = MaxLFetch(getInt(env, session, "sid"), fetchSize, rows, sizes, &fetched);
    // At the end of data rowsFetched is left as it was, so that next() fetches again and keeps
    // returning false.
    if(status != MAXL_MSGLVL_END_OF_DATA) {
        setInt(env, self, "rowsFetched", fetched);
    }
    return status;
}

JNIEXPORT jstring JNICALL Java_com_ralnetia_maxl_ResultSet_getStringData(JNIEnv *env, jobject self, jobject rsmd, jint maxFieldSize, jint fetchIndex, jint columnIndex) {
    return (*env)->NewStringUTF(env, cell(env, rsmd, maxFieldSize, fetchIndex, columnIndex));
}

JNIEXPORT jdouble JNICALL Java_com_ralnetia_maxl_ResultSet_getDoubleData(JNIEnv *env, jobject self, jobject rsmd, jint fetchIndex, jint columnIndex) {
    double value;
    memcpy(&value, cell(env, rsmd, 0, fetchIndex, columnIndex), sizeof(double));
    return value;
}

JNIEXPORT jboolean JNICALL Java_com_ralnetia_maxl_ResultSet_getBooleanData(JNIEnv *env, jobject self, jobject rsmd, jint fetchIndex, jint columnIndex) {
    return *cell(env, rsmd, 0, fetchIndex, columnIndex) != 0;
}

JNIEXPORT void JNICALL Java_com_ralnetia_maxl_ResultSetMetaData_freeMemory(JNIEnv *env, jobject self) {
    int rowsHandle = getInt(env, self, "pRows"), count = getInt(env, self, "len"), i;
    void **rows = handleGet(rowsHandle);
    for(i = 0; rows != NULL && i < count; i++) {
        free(rows[i]);
    }
    handleFree(rowsHandle);
    handleFree(getInt(env, self, "pHeader"));
    setInt(env, self, "pRows", 0);
    setInt(env, self, "pHeader", 0);
}
