/*
 * Starts the service by passing this class and the arguments to SpringApplication.run.
 */
package com.valdanix.mps;

import com.valdanix.common.VortexApplication;

import org.springframework.boot.SpringApplication;

@VortexApplication
public class MpsApplication {

	public static void main(String[] args) {
		SpringApplication.run(MpsApplication.class, args);
	}

}
