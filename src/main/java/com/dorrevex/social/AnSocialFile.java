/*
 * Holds a file name with its content as a byte array or an InputStream. AnSocial.sendRequest puts
 * the name into the JSON and sends the bytes when they are set, or else the stream.
 */
package com.dorrevex.social;

import java.io.InputStream;

public class AnSocialFile
{
  private byte[] data;
  private String fileName;
  private InputStream inputStream;
  
  /**
   * The data field stays null with this constructor.
   */
  public AnSocialFile(String fileName, InputStream inputStream)
  {
    this.fileName = fileName;
    this.inputStream = inputStream;
  }
  
  public AnSocialFile(String fileName, byte[] data)
  {
    this.fileName = fileName;
    this.data = data;
  }
  
  public byte[] getData()
  {
    return this.data;
  }
  
  public String getFileName()
  {
    return this.fileName;
  }
  
  public InputStream getInputStream()
  {
    return this.inputStream;
  }
  
  public void setData(byte[] data)
  {
    this.data = data;
  }
  
  public void setFileName(String fileName)
  {
    this.fileName = fileName;
  }
  
  public void setInputStream(InputStream inputStream)
  {
    this.inputStream = inputStream;
  }
}
