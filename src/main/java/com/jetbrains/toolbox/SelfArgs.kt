/*
 * Declares SelfArgs, a class with no members or constructor parameters.
 */
package com.jetbrains.toolbox

class SelfArgs
