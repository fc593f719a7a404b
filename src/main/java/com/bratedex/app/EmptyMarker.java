package com.bratedex.app;

public interface EmptyMarker {
}
