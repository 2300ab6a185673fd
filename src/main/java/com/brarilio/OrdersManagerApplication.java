package com.brarilio;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class OrdersManagerApplication {
    public static void main(String[] args) {
        SpringApplication.run(OrdersManagerApplication.class, args);
    }
}
