/*
 * Stand-in for the Ralnetia MaxL C API and the Ralnetia server behind it (see maxl.h), which
 * cannot be had here. The server's catalog of applications lives in this process's memory and is
 * shared by all sessions; the README lists the statements that it understands.
 */
#include <ctype.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <strings.h>
#include "maxl.h"

#define MAX_APPS 64
#define MAX_DBS 16
#define MAX_SESSIONS 64
#define MAX_TOKENS 8

typedef struct
{
    char name[MAXL_NAME_LEN];
    char dbs[MAX_DBS][MAXL_NAME_LEN];
    int dbCount;
    int startup;
} App;

typedef struct
{
    int sid;
    MAXL_MSG msgs[MAX_DBS + 1];
    int msgCount;
    int msgNext;
    int arity;
    int row;
} Session;

static App apps[MAX_APPS];
static int appCount = 0;
static Session sessions[MAX_SESSIONS];
static int instance = 0;
static int active = 0;
// Session ids and context handles both come from this count, so none is given twice.
static int lastId = 0;

// The statements understood, where '*' stands for a name; a statement's verb is its index here.
static const char *grammar[] = {
    "create application *", "create database * . *",
    "alter application * enable startup", "alter application * disable startup",
    "drop application *", "display application", "display application all"
};
enum { CREATE_APP, CREATE_DB, ENABLE_STARTUP, DISABLE_STARTUP, DROP_APP, DISPLAY_APP, VERBS = 7 };

// Finds the session with id sid; sid 0 finds a free slot.
static Session *findSession(int sid) {
    int i;
    for(i = 0; i < MAX_SESSIONS; i++) {
        if(sessions[i].sid == sid) {
            return &sessions[i];
        }
    }
    return NULL;
}

static App *findApp(const char *name) {
    int i;
    for(i = 0; i < appCount; i++) {
        if(strcasecmp(apps[i].name, name) == 0) {
            return &apps[i];
        }
    }
    return NULL;
}

// Adds a message to the session's last statement and returns the statement's status.
static int addMessage(Session *s, int level, int number, const char *format, ...) {
    MAXL_MSG *msg = &s->msgs[s->msgCount++];
    va_list args;
    msg->level = level;
    msg->number = number;
    va_start(args, format);
    vsnprintf(msg->text, sizeof(msg->text), format, args);
    va_end(args);
    return level == MAXL_MSGLVL_ERROR ? MAXL_MSGLVL_ERROR : MAXL_MSGLVL_SUCCESS;
}

// Splits stmt into words, quoted names and '.'; returns their count, or MAX_TOKENS + 1 for more.
static int tokenize(const char *stmt, char tokens[][MAXL_NAME_LEN]) {
    int len = strlen(stmt), count = 0, i = 0, start, quoted;
    while(len > 0 && isspace((unsigned char)stmt[len - 1])) {
        len--;
    }
    if(len > 0 && stmt[len - 1] == ';') {
        len--;
    }
    while(i < len) {
        if(isspace((unsigned char)stmt[i])) {
            i++;
            continue;
        }
        if(count == MAX_TOKENS) {
            return count + 1;
        }
        quoted = stmt[i] == '\'';
        start = i + quoted;
        if(quoted) {
            i++;
            while(i < len && stmt[i] != '\'') {
                i++;
            }
        }
        else if(stmt[i] == '.') {
            i++;
        }
        else {
            while(i < len && !isspace((unsigned char)stmt[i]) && stmt[i] != '.' && stmt[i] != '\'') {
                i++;
            }
        }
        snprintf(tokens[count++], MAXL_NAME_LEN, "%.*s", i - start, stmt + start);
        i += quoted;
    }
    return count;
}

static int matches(char tokens[][MAXL_NAME_LEN], int count, const char *pattern) {
    char words[64], *word;
    int i = 0;
    snprintf(words, sizeof(words), "%s", pattern);
    for(word = strtok(words, " "); word != NULL; word = strtok(NULL, " "), i++) {
        if(i == count || (strcmp(word, "*") == 0 ? strcmp(tokens[i], ".") == 0 : strcasecmp(word, tokens[i]) != 0)) {
            return 0;
        }
    }
    return i == count;
}

int MaxLInit(int *hInst) {
    active = 1;
    *hInst = ++instance;
    return MAXL_MSGLVL_SUCCESS;
}

// Ends the API: its sessions end and no new one starts until the next MaxLInit.
int MaxLTerm(int hInst) {
    if(!active || hInst != instance) {
        return MAXL_MSGLVL_ERROR;
    }
    active = 0;
    memset(sessions, 0, sizeof(sessions));
    return MAXL_MSGLVL_SUCCESS;
}

int MaxLSessionCreate(int hInst, const char *host, const char *user, const char *password, int *sid, int *hCtx) {
    Session *s = findSession(0);
    if(!active || hInst != instance || strcmp(host, "localhost") != 0 || strcmp(user, "admin") != 0
       || strcmp(password, "password") != 0 || s == NULL) {
        return MAXL_MSGLVL_ERROR;
    }
    memset(s, 0, sizeof(Session));
    *sid = s->sid = ++lastId;
    *hCtx = ++lastId;
    return MAXL_MSGLVL_SUCCESS;
}

int MaxLSessionDestroy(int sid) {
    Session *s = findSession(sid);
    if(s == NULL) {
        return MAXL_MSGLVL_ERROR;
    }
    s->sid = 0;
    return MAXL_MSGLVL_SUCCESS;
}

int MaxLExec(int sid, const char *stmt, int opMode, int *arity) {
    char tokens[MAX_TOKENS][MAXL_NAME_LEN] = {""};
    Session *s = findSession(sid);
    int count = tokenize(stmt, tokens), verb = 0, i;
    App *app = findApp(tokens[2]);
    *arity = 0;
    if(s == NULL) {
        return MAXL_MSGLVL_ERROR;
    }
    s->msgCount = s->msgNext = s->arity = s->row = 0;
    while(verb < VERBS && !matches(tokens, count, grammar[verb])) {
        verb++;
    }
    if(verb == VERBS) {
        return addMessage(s, MAXL_MSGLVL_ERROR, MAXL_MSG_SYNTAX, "Statement not understood: %s", stmt);
    }
    if(opMode == MAXL_OPMODE_PARSE_ONLY) {
        return MAXL_MSGLVL_SUCCESS;
    }
    if(verb != CREATE_APP && verb < DISPLAY_APP && app == NULL) {
        return addMessage(s, MAXL_MSGLVL_ERROR, MAXL_MSG_APP_MISSING, "Application %s does not exist", tokens[2]);
    }
    switch(verb) {
    case CREATE_APP:
        if(app != NULL) {
            return addMessage(s, MAXL_MSGLVL_ERROR, MAXL_MSG_APP_EXISTS, "Application %s already exists", app->name);
        }
        if(appCount == MAX_APPS) {
            return addMessage(s, MAXL_MSGLVL_ERROR, MAXL_MSG_FULL, "No room for application %s", tokens[2]);
        }
        app = &apps[appCount++];
        memset(app, 0, sizeof(App));
        snprintf(app->name, MAXL_NAME_LEN, "%s", tokens[2]);
        return addMessage(s, MAXL_MSGLVL_INFO, MAXL_MSG_APP_CREATED, "Application %s created", app->name);
    case CREATE_DB:
        for(i = 0; i < app->dbCount; i++) {
            if(strcasecmp(app->dbs[i], tokens[4]) == 0) {
                return addMessage(s, MAXL_MSGLVL_ERROR, MAXL_MSG_DB_EXISTS, "Database %s.%s already exists", app->name, app->dbs[i]);
            }
        }
        if(app->dbCount == MAX_DBS) {
            return addMessage(s, MAXL_MSGLVL_ERROR, MAXL_MSG_FULL, "No room for database %s.%s", app->name, tokens[4]);
        }
        snprintf(app->dbs[app->dbCount++], MAXL_NAME_LEN, "%s", tokens[4]);
        return addMessage(s, MAXL_MSGLVL_INFO, MAXL_MSG_DB_CREATED, "Database %s.%s created", app->name, tokens[4]);
    case ENABLE_STARTUP:
    case DISABLE_STARTUP:
        app->startup = verb == ENABLE_STARTUP;
        return addMessage(s, MAXL_MSGLVL_INFO, MAXL_MSG_APP_ALTERED, "Application %s altered", app->name);
    case DROP_APP:
        for(i = 0; i < app->dbCount; i++) {
            addMessage(s, MAXL_MSGLVL_INFO, MAXL_MSG_DB_DROPPED, "Database %s.%s dropped", app->name, app->dbs[i]);
        }
        addMessage(s, MAXL_MSGLVL_INFO, MAXL_MSG_APP_DROPPED, "Application %s dropped", app->name);
        appCount--;
        memmove(app, app + 1, (apps + appCount - app) * sizeof(App));
        return MAXL_MSGLVL_SUCCESS;
    default:
        // display application [all]: a table of the catalog, read from its first row.
        *arity = s->arity = 3;
        return MAXL_MSGLVL_SUCCESS;
    }
}

int MaxLMessageFetch(int sid, MAXL_MSG *msg) {
    Session *s = findSession(sid);
    if(s == NULL || s->msgNext == s->msgCount) {
        return MAXL_MSGLVL_END_OF_DATA;
    }
    *msg = s->msgs[s->msgNext++];
    return MAXL_MSGLVL_SUCCESS;
}

int MaxLDescribe(int sid, MAXL_COLUMN *columns) {
    static const MAXL_COLUMN display[] = {
        {"application", MAXL_TYPE_CHAR, 0}, {"databases", MAXL_TYPE_NUMBER, sizeof(double)}, {"startup", MAXL_TYPE_BOOL, sizeof(char)}
    };
    Session *s = findSession(sid);
    int i;
    if(s == NULL || s->arity == 0) {
        return MAXL_MSGLVL_ERROR;
    }
    memcpy(columns, display, sizeof(display));
    for(i = 0; i < appCount; i++) {
        if((int)strlen(apps[i].name) > columns[0].width) {
            columns[0].width = strlen(apps[i].name);
        }
    }
    return MAXL_MSGLVL_SUCCESS;
}

int MaxLFetch(int sid, int maxRows, void **columns, const int *sizes, int *rows) {
    Session *s = findSession(sid);
    double databases;
    *rows = 0;
    if(s == NULL || s->arity == 0) {
        return MAXL_MSGLVL_END_OF_DATA;
    }
    for(; *rows < maxRows && s->row < appCount; ++*rows, s->row++) {
        snprintf((char *)columns[0] + *rows * sizes[0], sizes[0], "%s", apps[s->row].name);
        databases = apps[s->row].dbCount;
        memcpy((char *)columns[1] + *rows * sizes[1], &databases, sizeof(double));
        ((char *)columns[2])[*rows * sizes[2]] = (char)apps[s->row].startup;
    }
    return *rows > 0 ? MAXL_MSGLVL_SUCCESS : MAXL_MSGLVL_END_OF_DATA;
}
