package org.lantelin.apps.clnews.configure;

/**
 * Empty holder class with no members.
 */
class MainConfigPanel$1 {
}
