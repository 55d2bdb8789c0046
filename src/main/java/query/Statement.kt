package query

/** What Query.onStatement receives. */
interface Statement
