@ModuleGen(name = "location-service", groupPackage = "com.ellazo")
package com.ellazo.services.locationservice;

import io.vertx.codegen.annotations.ModuleGen;
