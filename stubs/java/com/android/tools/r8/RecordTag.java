// Stand-in for the base class that R8 generates when it desugars records; no artifact holds it.
// E2eeSummaryReads.Scope and E2eeReadWindow.Binding extend it and write equals, hashCode and
// toString themselves.
package com.android.tools.r8;

public abstract class RecordTag {}
