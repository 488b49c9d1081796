/*
 * Declares an empty class with no fields, constructor parameters or behavior.
 */
package com.taltadex.kidzoon.models

class Blank
