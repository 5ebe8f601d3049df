/*
 * Declares the example shop's data types with their circe codecs and its API as nested traits.
 * @materializeApi on ShopClient generates the members that make each route callable. Each method
 * name adds a path segment, @parentPath routes reuse their parent's path, and item(id) adds the
 * id, so shop.items(1).get reaches /items/1. Failures declared under ItemFailure are decoded by
 * the numeric code in the name of their type argument.
 */
package draletra.http.example

import draletra.http._
import draletra.http.client.{HttpClient, HttpOps, ServerDefinition, materializeApi}
import draletra.http.example.CirceBackend._
import draletra.http.internal.{DefaultSerializers, WrappedType}
import io.circe.{Decoder, Encoder, Json}

import scala.util.Try

object Category extends Enumeration {
  /**
   * These names are the strings written in JSON and in query pairs.
   */
  val food, tools, toys = Value

  implicit val encoder: Encoder[Category.Value] = Encoder.encodeEnumeration(Category)
  implicit val decoder: Decoder[Category.Value] = Decoder.decodeEnumeration(Category)
}

final case class Item(id: Int, name: String, price: Double, category: Category.Value, tags: Set[String])

object Item {
  implicit val encoder: Encoder[Item] =
    // The field names listed here are the JSON keys.
    Encoder.forProduct5("id", "name", "price", "category", "tags")((item: Item) => Item.unapply(item).get)
  implicit val decoder: Decoder[Item] = Decoder.forProduct5("id", "name", "price", "category", "tags")(Item.apply)
}

final case class NewItem(name: String, price: Double, category: Category.Value, tags: Set[String])

object NewItem {
  implicit val encoder: Encoder[NewItem] =
    Encoder.forProduct4("name", "price", "category", "tags")((item: NewItem) => NewItem.unapply(item).get)
  implicit val decoder: Decoder[NewItem] = Decoder.forProduct4("name", "price", "category", "tags")(NewItem.apply)
}

final case class PriceChange(price: Double)

object PriceChange {
  implicit val encoder: Encoder[PriceChange] = Encoder.forProduct1("price")(_.price)
  implicit val decoder: Decoder[PriceChange] = Decoder.forProduct1("price")(PriceChange.apply)
}

/**
 * As Search's maxPrice, it is sent as its raw number, for example "maxPrice" -> "2.5".
 */
final case class Price(value: Double) extends AnyVal with WrappedType[Double]

/**
 * The search's query: every item whose name contains text, of the category, at most maxPrice when
 * given, and carrying all the tags.
 */
final case class Search(text: String, category: Category.Value, maxPrice: Option[Price], tags: List[String])

/**
 * The query of a patch: tags to add to the item.
 */
final case class Tags(add: Set[String])

/**
 * The failures that the item routes declare, each for the JSend error code its type argument names.
 */
sealed trait ItemFailure[-S] extends ApiDef.Failure

object ItemFailure {
  /**
   * The macro parses this type's name with toInt, giving 404 as the JSend error code that NotFound
   * answers.
   */
  trait `404`

  /**
   * Decoded from the error's data, for example {"id":9}, when the code is 404.
   */
  final case class NotFound(id: Int) extends ItemFailure[`404`]

  object NotFound {
    implicit val decoder: Decoder[NotFound] = Decoder.forProduct1("id")(NotFound.apply)
  }
}

trait ShopApi {
  def items: ItemsApi
}

trait ItemsApi {
  @parentPath def list: GET[NoQueryParam, List[Item]]

  def search: GET[Search, List[Item]]

  @parentPath def create: POST[NoQueryParam, NewItem, Item]

  /**
   * The macro exposes this as apply, so callers write items(1), which adds 1 as a path segment.
   */
  def item(id: Int): ItemApi
}

trait ItemApi {
  /**
   * The Either marks this route as declaring failures, and the macro collects the subclasses in
   * ItemFailure's companion as their decoders.
   */
  @parentPath def get: GET[NoQueryParam, Either[ItemFailure[Nothing], Item]]

  @parentPath def put: PUT[NoQueryParam, NewItem, Item]

  /**
   * Tags is sent as the query and PriceChange as the body.
   */
  @parentPath def patch: PATCH[Tags, PriceChange, Item]

  @parentPath def delete: DELETE[NoQueryParam, Item]
}

@materializeApi
class ShopClient(ws: HttpClient[Try, Json])
  extends HttpOps.JsendWrapped[Try, Json, Decoder, Encoder](ws)
    with ServerDefinition[ShopApi]
    with DefaultSerializers
