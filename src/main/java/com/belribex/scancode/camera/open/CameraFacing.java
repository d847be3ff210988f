/*
 * Two plain enum constants, BACK and FRONT, naming a camera direction; they carry no fields or
 * methods.
 */
package com.belribex.scancode.camera.open;

public enum CameraFacing {
   
   
  BACK,

  
  FRONT
  
}
