// Stand-in, written from the project's callers, for the SecurityRuleScheme metadata type.
package com.ralnoro.metadata.remote;

public interface SecurityRuleScheme extends Root
{
}
