/*
 * Stand-in for the native crypto toolkit library DSToolkitV30Jni, which cannot be had here.
 * MagicMRSv2 loads it first, but no Java code calls into it, so it is an empty shared library.
 */
