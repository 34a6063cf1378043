package com.soldarel.tracking;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/** Starts the service: AppConfiguration's beans, its BackgroundTasks runner and the HTTP API. */
@SpringBootApplication
public class TrackingApplication {

  /**
   * Passing args lets command-line options override any adx property, as the tests do through test
   * properties.
   */
  public static void main(String[] args) {
    SpringApplication.run(TrackingApplication.class, args);
  }
}
