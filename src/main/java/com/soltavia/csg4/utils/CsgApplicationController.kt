package com.soltavia.csg4.utils

/**
 * Application Controller
 */
class CsgApplicationController {

    /**
     * If the Application is started
     */
    var applicationStarted = false

    /**
     * If the application components has been started
     */
    var componentsStarted = false

}
