/*
 * Exposes a POST endpoint at /print/raw, registered only when the desktop Spring profile is
 * active, that takes an octet-stream body and passes the bytes unchanged to EscPosService for the
 * system printer, replying 204 No Content.
 */
package com.brarilio.controller;

import com.brarilio.service.EscPosService;

import org.springframework.context.annotation.Profile;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/print")
@Profile("desktop")
public class DesktopPrintController {

    private final EscPosService escPosService;

    public DesktopPrintController(EscPosService escPosService) {
        this.escPosService = escPosService;
    }

    @PostMapping(value = "/raw", consumes = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public ResponseEntity<Void> printRaw(@RequestBody byte[] data) throws Exception {
        // Exceptions from the service are not caught here, so a print failure propagates out
        // instead of producing the 204.
        escPosService.printRawToSystemPrinter(data);
        return ResponseEntity.noContent().build();
    }
}
