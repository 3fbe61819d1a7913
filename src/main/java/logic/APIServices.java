/*
 * Turns gateway API responses into bean objects. Each public method calls one Api method with the
 * gateway address from Routes and checks the HTTP status, 200 or 201 for creation. It then parses
 * the JSON body and maps its fields onto User, Catalog or Files beans. On any other status the
 * caller gets null, an empty list or an unfilled Catalog, and JSON errors are logged instead of
 * thrown. Every call overwrites the parsed body in the shared JSONResponse field, so concurrent
 * calls on one instance share it.
 */
package logic;

import bean.Catalog;
import bean.Files;
import bean.Organization;
import bean.Response;
import bean.User;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIServices {
    /**
     * Api performs the HTTP calls, and every method here passes it the gateway address as the
     * first argument.
     */
    Api api = new Api();
    /**
     * Holds the most recently parsed response body; each method replaces it before reading, so no
     * value carries over between calls.
     */
    JSONObject JSONResponse;
    /**
     * Constructing it reads the gateway and metadata settings once for each APIServices instance.
     */
    Routes routes = new Routes();
    public APIServices(){
        
    }
    
    /**
     * Builds the User from the login response's data object, and its Organization from the
     * tokenorg, acronym and fullname keys of that same object. Returns null when the status is not
     * 200. On a JSONException the error is logged and the user is returned as far as it was built.
     */
    public User getUser(String username, String password){
        Response responseLogin = api._loginUser(routes.getGateway(), username, password);
        
        User user = null;
        //Login Correcto
        if(responseLogin.getCode() == 200){
            try {
                JSONResponse = new JSONObject(responseLogin.getData());
                // A data value that is not a JSON object raises ClassCastException, which the
                // JSONException handler does not catch.
                JSONObject JSONUser = (JSONObject) (JSONResponse.get("data"));
                
                user = new User(JSONUser.getString("tokenuser"),JSONUser.getString("username"),JSONUser.getString("email"));
                user.setApiKey( JSONUser.getString("apikey"));
                user.setAccesToken(JSONUser.getString("access_token"));
                user.setIsAdmin(JSONUser.getBoolean("isadmin"));
                user.setIsActive(JSONUser.getBoolean("isactive"));
                Organization organization = new Organization(JSONUser.getString("tokenorg"), JSONUser.getString("acronym"),JSONUser.getString("fullname"));
                user.setOrg(organization);
            } catch (JSONException ex) {
                Logger.getLogger(APIServices.class.getName()).log(Level.SEVERE, null, ex);
            }
        }  
        //Login fallido
        return user;
    }
    
    /**
     * Fetches one catalog's details. The token passed in is copied onto the result, while name,
     * father, dispersemode, encryption and group come from the body's data object. A non-200
     * status returns a Catalog with none of these set.
     */
    public Catalog getCatalogInfo(String accessToken,String tokenCat){
        Response responseCatalog = api._getCatalogInfo(routes.getGateway(), tokenCat, accessToken);
        Catalog catalog = new Catalog();
        if(responseCatalog.getCode() == 200){
            try {
                JSONResponse = new JSONObject(responseCatalog.getData());
                JSONObject objCat = JSONResponse.getJSONObject("data");
                    
                    catalog.setToken(tokenCat);
                    catalog.setName(objCat.getString("namecatalog"));
                    catalog.setFather(objCat.getString("father"));
                    catalog.setDispersemode(objCat.getString("dispersemode"));
                    catalog.setEncryption(objCat.getBoolean("encryption"));
                    catalog.setGroup(objCat.getString("group"));
            } catch (JSONException ex) {
                Logger.getLogger(APIServices.class.getName()).log(Level.SEVERE, null, ex);
            }
        } 
        return catalog;
    }
    
    /**
     * Lists the user's catalogs of the given type and, for each one, works out a local path and
     * two space-separated command lines. Requires a logged-in user with an organization, because
     * getOrg().getAcronym() is dereferenced for every entry.
     */
    public List<Catalog> getCatalogs(User user, String path, char type){
        //Obtener catalogos
        Response ResponseCatalog = api._getCatalogs(routes.getGateway(), user.getToken(), user.getAccesToken(),type);
        List<Catalog> catalogs = new ArrayList<>();
        
        //Busqueda exitosa
        if(ResponseCatalog.getCode() == 200){
            try {
                JSONResponse = new JSONObject(ResponseCatalog.getData());
                JSONArray ArrayCatalogs = JSONResponse.getJSONArray("data");
                
                for(int i = 0; i < ArrayCatalogs.length() ; i++){
                    JSONObject JSONcatalog = (JSONObject) (ArrayCatalogs.get(i)); 
                    // The five-argument constructor takes token, name, dispersemode, encryption
                    // and father in that order, unlike the three-argument one in getSubCatalogs.
                    Catalog catalog = new Catalog(JSONcatalog.getString("tokencatalog"),JSONcatalog.getString("namecatalog"),JSONcatalog.getString("dispersemode"),JSONcatalog.getBoolean("encryption"),JSONcatalog.getString("father") );
                    // Plain concatenation, so the path argument must end with a separator: path
                    // "/data/" with user "u1" and catalog "docs" gives "/data/u1/docs".
                    catalog.setPath(path+user.getUsername()+ "/" +catalog.getName());
                    // Download arguments in order: access token, API key, user token, metadata
                    // setting, the two fixed prefixes, organization acronym and catalog path.
                    String download = user.getAccesToken()+" "+user.getApiKey()+" "+user.getToken()+" "+routes.getMetadata()+" 2 1 "+ user.getOrg().getAcronym() +" "+ catalog.getPath(); 
                    //2 1 es userprefix groupprefix
                    catalog.setCommandDownload(download);
                    // Upload arguments in order: access token, API key, catalog token, disperse
                    // mode, the fixed bob and 2, catalog path, organization acronym and the
                    // encryption flag as true or false.
                    String upload = user.getAccesToken()+" "+user.getApiKey()+" "+catalog.getToken()+" "+ catalog.getDispersemode()+" bob 2 "+catalog.getPath()+" "+user.getOrg().getAcronym()+" "+catalog.isEncryption(); //bob es authfile
                
                    catalog.setCommandUpload(upload);
                    catalogs.add(catalog);
                }
                
            } catch (JSONException ex) {
                Logger.getLogger(APIServices.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        //Busqueda fallida  
        return catalogs;
    }
    
    /**
     * Lists a catalog's files by its token. Each Files gets its bare file name as its path, and
     * that name is what Service compares against local paths.
     */
    public List<Files> getFiles(Catalog catalog, String accessToken){
        Response responseFiles = api._getFiles(routes.getGateway(), catalog.getToken(), accessToken);
        List<Files> files = new ArrayList<>();
        if(responseFiles.getCode() == 200){
            try {
                JSONResponse = new JSONObject(responseFiles.getData());
                JSONArray ArrayFiles = JSONResponse.getJSONArray("data");
                for(int i = 0; i < ArrayFiles.length() ; i++){
                    JSONObject JSONFile = (JSONObject) (ArrayFiles.get(i));
                    // sizefile is read as a long, so sizes above the int range are kept.
                    Files file = new Files(JSONFile.getString("keyfile"),JSONFile.getString("namefile"),JSONFile.getLong("sizefile"),JSONFile.getString("hashfile"));
                    file.setPath(file.getName());
                    files.add(file);
                }
            } catch (JSONException ex) {
                Logger.getLogger(APIServices.class.getName()).log(Level.SEVERE, null, ex);
            }
        } 
        return files;
    }
    
    /**
     * Lists the subcatalogs returned for a catalog token. Entries carry only name, token and
     * father, with no path or commands set.
     */
    public List<Catalog> getSubCatalogs(Catalog catalog, String accessToken){
        Response responseCatalogs = api._getSubCatalogs(routes.getGateway(), catalog.getToken(), accessToken);
        List<Catalog> subcats = new ArrayList<>();
        if(responseCatalogs.getCode() == 200){
            try {
                JSONResponse = new JSONObject(responseCatalogs.getData());
                JSONArray ArrayCatalogs = JSONResponse.getJSONArray("data");
                for(int i = 0; i < ArrayCatalogs.length() ; i++){
                    JSONObject JSONcatalog = (JSONObject) (ArrayCatalogs.get(i));
                    
                    // Argument order here is name, token, father.
                    Catalog cat = new Catalog(JSONcatalog.getString("namecatalog"),JSONcatalog.getString("tokencatalog"),JSONcatalog.getString("father"));
                    
                    subcats.add(cat);
                }
            } catch (JSONException ex) {
                Logger.getLogger(APIServices.class.getName()).log(Level.SEVERE, null, ex);
            }
        } 
        return subcats;
    }

    /**
     * Creates a catalog and, on status 201, stores the new token into cat, so the caller's object
     * is updated in place. The boolean depends only on the status: a body without tokencatalog
     * still yields true, with the token left as it was.
     */
    public boolean createCatalog(String accessToken, Catalog cat){
        Response response = api._createCatalog(routes.getGateway(), accessToken, cat);

        if (response.getCode() == 201){
            try{
                JSONResponse = new JSONObject(response.getData());
                // tokencatalog is read from the top level of the body, not from a data object as
                // in the other methods.
                cat.setToken(JSONResponse.getString("tokencatalog"));
            }catch (JSONException ex){
                ex.printStackTrace();
            }
        }

        return response.getCode() == 201;
    }
}
