package com.soltevo.oracle.asm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Represents a remote Oracle ASM (Automatic Storage Management) instance.
 * 
 */
@Component
@Scope("prototype")
public class RemoteASMInstance extends ASMInstance {
	
	/**
	 * Prototype scope gives each injection its own instance. It always reports non-local.
	 */
	@Override
	public boolean isLocal() {
		return false;
	}
}
