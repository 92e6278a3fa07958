/*
 * Stand-in for the Ralnetia MaxL C API and the Ralnetia server behind it, which cannot be had
 * here. It is a small in-process, in-memory library, shaped only by what jmaxl.c calls: it accepts
 * the one account admin / password on the host localhost and understands a small MaxL subset
 * (see maxl.c and the README).
 */
#ifndef MAXL_H
#define MAXL_H

/* Status codes, and the levels of messages. */
#define MAXL_MSGLVL_SUCCESS 0
#define MAXL_MSGLVL_INFO 1
#define MAXL_MSGLVL_ERROR 2
#define MAXL_MSGLVL_END_OF_DATA 108

/* Modes of MaxLExec. */
#define MAXL_OPMODE_DEFAULT 0
#define MAXL_OPMODE_PARSE_ONLY 1

/* Types of columns. */
#define MAXL_TYPE_BOOL 1
#define MAXL_TYPE_NUMBER 2
#define MAXL_TYPE_CHAR 3

/* Numbers of messages. */
enum { MAXL_MSG_APP_CREATED = 1001, MAXL_MSG_DB_CREATED, MAXL_MSG_APP_ALTERED, MAXL_MSG_DB_DROPPED, MAXL_MSG_APP_DROPPED };
enum { MAXL_MSG_APP_EXISTS = 2001, MAXL_MSG_DB_EXISTS, MAXL_MSG_APP_MISSING, MAXL_MSG_SYNTAX, MAXL_MSG_FULL };

#define MAXL_NAME_LEN 64

typedef struct
{
    int level;
    int number;
    char text[256];
} MAXL_MSG;

/* A column of a table. width is the longest value's length for CHAR, else the bytes of a value:
   fetch writes NUMBER values as double and BOOLEAN values as char. */
typedef struct
{
    char name[MAXL_NAME_LEN];
    int type;
    int width;
} MAXL_COLUMN;

int MaxLInit(int *hInst);
int MaxLTerm(int hInst);
int MaxLSessionCreate(int hInst, const char *host, const char *user, const char *password, int *sid, int *hCtx);
int MaxLSessionDestroy(int sid);
/* Runs stmt; arity gets the column count of the table that it made, else 0. */
int MaxLExec(int sid, const char *stmt, int opMode, int *arity);
/* Gives the next message of the last statement; MAXL_MSGLVL_END_OF_DATA when none is left. */
int MaxLMessageFetch(int sid, MAXL_MSG *msg);
/* Fills one MAXL_COLUMN for each column of the last statement's table. */
int MaxLDescribe(int sid, MAXL_COLUMN *columns);
/* Writes up to maxRows rows: value r of column c goes to columns[c] + r * sizes[c]; a CHAR value
   is cut to sizes[c] - 1 characters. MAXL_MSGLVL_END_OF_DATA when no row was left. */
int MaxLFetch(int sid, int maxRows, void **columns, const int *sizes, int *rows);

#endif
