/*
 * Extension subclass that only sets its fixed class name, display name and description.
 */
package com.velnovex.models.Extensions;

public class EchoExtension extends Extension {

	public EchoExtension() {
		super();

		className = "EchoExtension";
		name = "Amazon Echo";
		description = "Tap to Login Amazon";
	}
}
