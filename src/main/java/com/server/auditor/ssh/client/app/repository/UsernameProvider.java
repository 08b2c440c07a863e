/*
 * Returns the username of the current API key, which is fetched anew on each call.
 */
package com.server.auditor.ssh.client.app.repository;

import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;

import kotlin.jvm.functions.Function0;

public final class UsernameProvider
{
  private final Function0<ApiKey> apiKeyProvider;
  
  public UsernameProvider(Function0<? extends ApiKey> apiKeyProvider)
  {
    this.apiKeyProvider = ((Function0<ApiKey>)apiKeyProvider);
  }
  
  public final String getUsername()
  {

    ApiKey key = apiKeyProvider.invoke();
    String username;
    if (key != null) {
      username = key.getUsername();
    } else {
      username = null;
    }
    // Gives "" both when there is no key and when the key's username is null, so callers never
    // receive null.
    return username != null ? username : "";
  }
}
