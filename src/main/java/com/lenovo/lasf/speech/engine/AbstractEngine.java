package com.lenovo.lasf.speech.engine;

/**
 * Base of the engines LasfProxyEngine installs by class; each needs a public no-argument
 * constructor.
 */
public abstract class AbstractEngine implements IEngine {
}
