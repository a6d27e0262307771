package com.valdanix.mps;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;
import org.springframework.context.annotation.ComponentScan;

/**
 * Scans all of com.valdanix, not just com.valdanix.mps, so beans in sibling packages are picked up
 * too.
 */
@EnableDiscoveryClient
@SpringBootApplication
@ComponentScan("com.valdanix")
public class MpsApplication {

	/**
	 * Boots the Spring context; registers with service discovery.
	 */
	public static void main(String[] args) {
		SpringApplication.run(MpsApplication.class, args);
	}

}
