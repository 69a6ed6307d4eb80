/*
 * Wraps a co instance behind a public API for sending requests on string paths. The constructor
 * checks the key and builds the client, and every other method then reads that one client field.
 * sendRequest turns the method, params and path into a JSONObject with co.a, then branches on GET
 * versus POST. For POST it branches again on whether params holds a "photo" or a "file"
 * AnSocialFile. setHost, setSecureConnection and setTimeout adjust the same client after
 * construction.
 */
package com.dorrevex.social;

import android.content.Context;
import android.util.Log;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.internals.bl;
import com.dorrevex.internals.co;
import com.dorrevex.internals.cu;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnSocial
{
  private co client = null;
  
  /**
   * A null, empty or whitespace-only key fails with code -200000 before anything is built, so
   * client is non-null once construction returns.
   */
  public AnSocial(Context androidContext, String key)
    throws ArrownockException
  {
    if ((key == null) || ("".equals(key.trim()))) {
      throw new ArrownockException("Invalid value of com.dorrevex.APP_KEY", -200000);
    }
    this.client = new co(key, androidContext);
    // This is the same call setTimeout makes, so 60000 holds until setTimeout is called.
    this.client.a(60000);
    if (cu.a_2) {
      try
      {
        bl.a(androidContext, key).a_3();
      }
      catch (Exception e)
      {
        Log.w("DeviceManager", e.getMessage());
      }
    }
  }
  
  public void sendRequest(String path, AnSocialMethod methodType, Map<String, Object> params, IAnSocialCallback callback)
    throws ArrownockException
  {
    co client = this.client;
    // A null callback is reported through co.a with code -200001, and the method returns without
    // sending.
    if (callback == null)
    {
      co.a("Invalid callback", -200001, callback);
      return;
    }
    // user creation and authentication carry the device id when device tracking is on
    if ((cu.a_2) && (("users/create.json".equals(path)) || ("users/auth.json".equals(path))))
    {
      String deviceId = bl.a(client.a, client.a_2).a_2();
      if (!"".equals(deviceId)) {
        params.put("device_id", deviceId);
      }
    }
    JSONObject object = co.a(methodType, params, path, callback);
    // A null result from co.a ends the call with nothing sent.
    if (object == null) {
      return;
    }
    if (AnSocialMethod.GET == methodType)
    {
      client.a_3.a(path, object, callback);
    }
    else if (AnSocialMethod.POST == methodType)
    {
      // photo is checked before file, so when both keys are set only the photo goes out. Within
      // either branch, the byte array is preferred over the stream when both are set.
      if (params.get("photo") != null)
      {
        AnSocialFile file = (AnSocialFile)params.get("photo");
        try
        {
          object.put("photo", file.getFileName());
        }
        catch (JSONException e)
        {
          co.a("Invalid photo", -200007, callback);
          return;
        }
        if (file.getData() != null) {
          client.a_3.a(path, object, file.getData(), callback);
        } else if (file.getInputStream() != null) {
          client.a_3.a(path, object, file.getInputStream(), callback);
        }
      }
      else if (params.get("file") != null)
      {
        AnSocialFile file = (AnSocialFile)params.get("file");
        try
        {
          object.put("file", file.getFileName());
        }
        catch (JSONException e)
        {
          co.a("Invalid file", -200008, callback);
          return;
        }
        if (file.getData() != null) {
          client.a_3.a(path, object, file.getData(), callback);
        } else if (file.getInputStream() != null) {
          client.a_3.a(path, object, file.getInputStream(), callback);
        }
      }
      else
      {
        client.a_3.b(path, object, callback);
      }
    }
  }
  
  public void setHost(String socialHost)
    throws ArrownockException
  {
    co client = this.client;
    // Null, empty or blank hosts throw code -200003 and leave the client unchanged.
    if ((socialHost == null) || ("".equals(socialHost.trim()))) {
      throw new ArrownockException("Invalid host ", -200003);
    }
    client.a_3.b(socialHost);
  }
  
  public void setSecureConnection(Boolean secure)
  {
    this.client.a_3.a(secure);
  }
  
  public void setTimeout(int millisTimeout)
  {
    this.client.a(millisTimeout);
  }
}
