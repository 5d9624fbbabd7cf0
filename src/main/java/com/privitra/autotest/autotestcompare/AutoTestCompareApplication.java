/*
 * Starts the Spring Boot application that hosts the file comparison REST controllers, with Swagger
 * 2 API documentation switched on.
 */
package com.privitra.autotest.autotestcompare;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import springfox.documentation.swagger2.annotations.EnableSwagger2;

@SpringBootApplication
@EnableSwagger2
public class AutoTestCompareApplication {

	public static void main(String[] args) {
		SpringApplication.run(AutoTestCompareApplication.class, args);
	}

}
