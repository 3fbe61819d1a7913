/*
 * Builds each gateway request from a host:port and a route, then runs it through one shared
 * sender. The sender adds the Bearer header when a token is given and turns the reply or the
 * failure into a Response. GET calls carry their ids in the path or query. POST calls send a JSON
 * body.
 */
package logic;

import bean.Catalog;
import bean.Response;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The gateway's HTTP calls. gateway is host:port; every call but the login sends the access
 * token as a Bearer token. Each answer is the status code and the body; when the gateway can't
 * be reached the code is 0 and the body the error.
 */
public class Api {

    public Response _loginUser(String gateway, String username, String password){
        JSONObject body = new JSONObject().put("username", username).put("password", password);
        // A null access token makes send skip the Authorization header.
        return send(post(gateway, "/login", body), null);
    }

    public Response _getCatalogInfo(String gateway, String tokenCat, String accessToken){
        return send(new HttpGet("http://" + gateway + "/catalogs/" + tokenCat), accessToken);
    }

    public Response _getCatalogs(String gateway, String tokenUser, String accessToken, char type){
        // The char is appended as a single character, so 'p' yields the query "?type=p".
        return send(new HttpGet("http://" + gateway + "/users/" + tokenUser + "/catalogs?type=" + type), accessToken);
    }

    public Response _getFiles(String gateway, String tokenCat, String accessToken){
        return send(new HttpGet("http://" + gateway + "/catalogs/" + tokenCat + "/files"), accessToken);
    }

    public Response _getSubCatalogs(String gateway, String tokenCat, String accessToken){
        return send(new HttpGet("http://" + gateway + "/catalogs/" + tokenCat + "/subcatalogs"), accessToken);
    }

    public Response _createCatalog(String gateway, String accessToken, Catalog cat){
        // In org.json, putting a null value removes the key, so a Catalog without a group or
        // father sends a body without that field.
        JSONObject body = new JSONObject().put("namecatalog", cat.getName()).put("father", cat.getFather())
                .put("dispersemode", cat.getDispersemode()).put("encryption", cat.isEncryption()).put("group", cat.getGroup());
        return send(post(gateway, "/catalogs", body), accessToken);
    }

    private HttpPost post(String gateway, String route, JSONObject body){
        HttpPost post = new HttpPost("http://" + gateway + route);
        post.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
        return post;
    }

    /**
     * Any status code, 4xx and 5xx included, is returned as a normal Response. Only an IOException
     * becomes code 0.
     */
    private Response send(HttpRequestBase request, String accessToken){
        if (accessToken != null){
            request.setHeader("Authorization", "Bearer " + accessToken);
        }
        // A fresh client is created per call and closed together with the response.
        try (CloseableHttpClient client = HttpClients.createDefault();
                CloseableHttpResponse response = client.execute(request)){
            // The body has to be read inside the try, before the response and client are closed.
            return new Response(response.getStatusLine().getStatusCode(), EntityUtils.toString(response.getEntity(), "UTF-8"));
        } catch (IOException ex) {
            Logger.getLogger(Api.class.getName()).log(Level.SEVERE, null, ex);
            return new Response(0, ex.toString());
        }
    }
}
