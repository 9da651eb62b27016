/* Stand-in for Adobe's ADMS_MediaMeasurement (media tracking): the code only holds a reference to it. */
package com.adobe.adms.mediameasurement;

public class ADMS_MediaMeasurement {
}
