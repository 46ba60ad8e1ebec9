package org.lantelin.coffee_server.services.nntp.protocol;

/**
 * Holds no members.
 */
class NntpService_POST$1 {}
